/*
 * Opens the system package installer for a downloaded update, and asks for permission to install
 * apps when that is needed. A lifecycle-bound effect watches `updates.installerReady`. It asks
 * `takeInstallAction` what to do, passing the current permission, and reports any launch failure
 * back to `updates`. A dialog driven by `permissionPrompt` sends the user to the unknown-sources
 * settings screen, and the result comes back through `permissionReturned`. `openInstaller` shares
 * the APK file as a content URI and starts the viewer.
 */
package com.alvefen.mobile.updates

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alvefen.mobile.AlveFenPrimaryButton
import com.alvefen.mobile.muted
import java.io.File

@SuppressLint("QueryPermissionsNeeded")
@Composable
internal fun UpdateInstaller(updates: AppUpdates) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The callback ignores the activity result and reads the permission itself, so the value
    // reported matches the setting after the user comes back.
    val permissionStarter = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        updates.permissionReturned(
            context.packageManager.canRequestPackageInstalls(),
        )
    }

    // Open the system installer once a download is ready and the screen is resumed.
    LaunchedEffect(updates, lifecycle, context) {
        // Collection is cancelled below RESUMED and restarted on resume. Because `snapshotFlow`
        // emits the current value at start, a flag set while paused is seen on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            snapshotFlow { updates.installerReady }.collect { ready ->
                if (ready && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Nothing is launched for `Permission` or `null`.
                    when (val action = updates.takeInstallAction(context.packageManager.canRequestPackageInstalls())) {
                        is InstallAction.Launch -> try {
                            context.openInstaller(action.file)
                        } catch (_: Exception) {
                            // Exceptions from `getUriForFile` or `startActivity` are reported here
                            // instead of crashing the composition.
                            updates.installerLaunchFailed()
                        }
                        InstallAction.Permission -> Unit
                        null -> Unit
                    }
                }
            }
        }
    }

    if (updates.permissionPrompt) {
        // For a required update, `dismiss` is null, so the dialog cannot be dismissed, the cancel
        // button is hidden and the primary button fills the row.
        val dismiss = if (updates.required) null else updates::leavePermissionPrompt
        UpdateDialogCard(
            title = "安装更新",
            onDismiss = dismiss,
        ) {
            Text(
                "新版已下载。请在系统设置中允许 AlveFen 安装应用，返回后继续更新。",
                color = muted,
                fontSize = 14.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                if (dismiss != null) {
                    OutlinedButton(dismiss, Modifier.heightIn(min = 48.dp)) { Text("取消") }
                }
                AlveFenPrimaryButton(
                    "前往设置",
                    {
                    updates.openPermissionSettings()
                    // If the permission is already granted, the settings screen is skipped and
                    // success is reported at once.
                    if (context.packageManager.canRequestPackageInstalls()) {
                        updates.permissionReturned(true)
                    } else try {
                        permissionStarter.launch(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    } catch (_: Exception) {
                        // Failing to start the settings activity is reported instead of thrown.
                        updates.permissionLaunchFailed()
                    }
                    },
                    if (dismiss == null) Modifier.fillMaxWidth() else Modifier,
                )
            }
        }
    }
}

/**
 * The authority is the package name plus `.attachments`, so the file must lie in a path that
 * provider exposes. The URI also goes into `clipData`, and the read-grant flag lets the installer
 * open it.
 */
private fun Context.openInstaller(file: File) {
    val uri = FileProvider.getUriForFile(this, "${packageName}.attachments", file)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.clipData = ClipData.newRawUri("AlveFen", uri)
    startActivity(intent)
}
