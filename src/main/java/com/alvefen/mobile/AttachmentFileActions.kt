/*
 * Shows the controller's pending attachment action, if any. While the file is not ready it shows a
 * progress dialog after a short delay. Once the file exists it either opens it at once or offers
 * open, share and save-as in a dialog. Open and share hand a FileProvider content URI, with read
 * permission, to another app through a chooser. Save-as first tells the controller which file is
 * being exported, then starts a create-document screen whose result comes back through
 * finishAttachmentExport.
 */
package com.alvefen.mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.delay
import java.io.File

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AttachmentFileActions(controller: AppController) {
    val context = LocalContext.current
    // Registered before the early returns, so it is called on every composition. A cancelled or
    // failed pick passes null rather than a Uri.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        controller.finishAttachmentExport(
            result.data?.data.takeIf { result.resultCode == Activity.RESULT_OK },
        )
    }
    // With no pending action, nothing is drawn.
    val fileAction = controller.attachmentFileAction ?: return
    val file = fileAction.file
    if (file == null) {
        val showProgressDialog = remember { mutableStateOf(false) }
        // Only show the progress dialog when the file is not ready almost at once.
        LaunchedEffect(fileAction) {
            // Keyed on fileAction, so a new action restarts the 150 ms wait. If the file arrives
            // first, this branch leaves composition and the effect is cancelled.
            delay(150)
            showProgressDialog.value = true
        }
        if (showProgressDialog.value) {
            AlertDialog(
                onDismissRequest = controller::dismissAttachmentFile,
                confirmButton = {
                    TextButton(onClick = controller::dismissAttachmentFile) {
                        Text("取消")
                    }
                },
                title = { Text("正在准备附件") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(fileAction.attachment.name)
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                },
            )
        }
        return
    }

    val fileName = safeAttachmentName(fileAction.attachment.name)
    // Only the generic type is refined, from the downloaded file's extension: "a.PDF" looks up
    // "pdf". An unknown extension keeps application/octet-stream.
    val mime = if (fileAction.attachment.mime == "application/octet-stream") {
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase())
            ?: fileAction.attachment.mime
    } else {
        fileAction.attachment.mime
    }
    // The action is dismissed only after the other app starts; each failure type becomes its own
    // error message instead.
    fun launch(share: Boolean) {
        try {
            openAttachmentFile(context, file, fileName, mime, share)
            controller.dismissAttachmentFile()
        } catch (_: ActivityNotFoundException) {
            controller.attachmentFileError("手机上没有可处理此文件的应用。")
        } catch (_: IllegalArgumentException) {
            // Thrown by require when the file is missing or not a regular file, and by
            // FileProvider when the path is outside its configured roots.
            controller.attachmentFileError("无法打开附件，请重新下载。")
        } catch (_: SecurityException) {
            controller.attachmentFileError("无法授予其他应用读取附件的权限。")
        }
    }

    fun saveAs() {
        try {
            // Must come before the launch so the controller knows the source file when the result
            // arrives.
            controller.beginAttachmentExport(file)
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, fileName)
            createDocumentLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            // Ends the export just begun, since no result will come.
            controller.finishAttachmentExport(null)
            controller.attachmentFileError("手机上没有可用于保存文件的应用。")
        }
    }

    if (fileAction.openWhenReady) {
        // Runs once per fileAction, so recompositions do not reopen the file.
        LaunchedEffect(fileAction) { launch(share = false) }
        return
    }

    AlertDialog(
        onDismissRequest = controller::dismissAttachmentFile,
        confirmButton = {
            TextButton(onClick = controller::dismissAttachmentFile) {
                Text("关闭")
            }
        },
        title = { Text("附件") },
        text = {
            Column {
                Text(fileName)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedButton(onClick = { launch(share = false) }) { Text("打开") }
                    OutlinedButton(onClick = { launch(share = true) }) { Text("分享") }
                    OutlinedButton(onClick = ::saveAs) { Text("另存为") }
                }
            }
        },
    )
}

private fun openAttachmentFile(
    context: Context,
    file: File,
    fileName: String,
    mime: String,
    share: Boolean,
) {
    require(file.isFile)
    // The display-name argument makes the URI show fileName rather than the on-disk name.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.attachments",
        file,
        fileName,
    )
    val intent = if (share) {
        Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
    } else {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
    }
    // The read grant covers the data and ClipData URIs, so sharing, which puts the URI only in
    // EXTRA_STREAM, needs it in ClipData too.
    intent.clipData = ClipData.newRawUri(fileName, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, if (share) "分享附件" else "打开附件"))
}
