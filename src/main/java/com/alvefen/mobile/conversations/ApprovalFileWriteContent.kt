/*
 * Shows a pending file write inside an approval: its path, an SVG preview rasterized to a bitmap,
 * and a sheet with the file's text. The text comes from legacy text already in the write or the
 * detail, or from loadContent, and fetched text always wins over legacy text. The fetch runs only
 * when the write allows loading and an SVG preview is needed or the source sheet is open. The
 * inline thumbnail and the zoomable image sheet both reuse the one rendered bitmap. State is keyed
 * on write, so a new write resets the open sheets, fetched content, failure flag and retry count.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.ApprovalFileWrite
import com.alvefen.mobile.ApprovalWriteContent
import com.alvefen.mobile.AlveFenSheet
import com.alvefen.mobile.ZoomablePreviewImage
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import com.alvefen.mobile.white
import java.util.concurrent.CancellationException

@Composable
fun ApprovalFileWriteContent(
    write: ApprovalFileWrite,
    legacyDetail: String,
    online: Boolean,
    loadContent: suspend () -> ApprovalWriteContent,
) {
    var sourceSheetOpen by remember(write) { mutableStateOf(false) }
    var imageSheetOpen by remember(write) { mutableStateOf(false) }
    var remoteContent by remember(write) { mutableStateOf<ApprovalWriteContent?>(null) }
    var loadFailed by remember(write) { mutableStateOf(false) }
    // The retry count is a LaunchedEffect key, so raising it from the retry button restarts the
    // fetch.
    var retry by remember(write) { mutableIntStateOf(0) }

    // SVG writes fetch right away for the preview; other files fetch only once the source sheet
    // opens.
    val shouldLoad = write.loadsContent && (write.isSvg || sourceSheetOpen)
    LaunchedEffect(write, shouldLoad, online, retry) {
        // Once content has arrived it is never fetched again, even when online or retry changes;
        // going offline returns early and leaves loadFailed as it was.
        if (!shouldLoad || !online || remoteContent != null) return@LaunchedEffect
        loadFailed = false
        try { remoteContent = loadContent() } catch (cause: Exception) {
            // Cancellation is rethrown, so a key change or leaving composition ends the fetch
            // without marking it as failed.
            if (cause is CancellationException) throw cause
            loadFailed = true
        }
    }

    // Legacy detail counts only for writes without a path and only when not blank: with path null
    // and detail "x", legacyContent is "x"; once a path is set, the detail is ignored.
    val legacyContent = remember(write, legacyDetail) {
        (write.legacyContent
            ?: legacyDetail.takeIf { write.path == null && it.isNotBlank() })
            ?.let(::ApprovalWriteContent)
    }
    val effectiveContent = remoteContent ?: legacyContent
    // Truncated content yields no SVG source, so the preview falls to the unavailable message.
    val svgSource = effectiveContent?.takeIf { write.isSvg && !it.truncated }?.content
    var bitmap by remember(svgSource) { mutableStateOf<Bitmap?>(null) }
    // Rendering starts true whenever a source exists, so the loading text shows until the first
    // render ends; a new source also resets the bitmap.
    var rendering by remember(svgSource) { mutableStateOf(svgSource != null) }
    LaunchedEffect(svgSource) {
        if (svgSource != null) {
            // A null result leaves bitmap null, so once rendering is false the fallback shows the
            // unavailable message.
            bitmap = renderApprovalSvg(svgSource)
            rendering = false
        }
    }

    write.path?.let {
        Text(it, color = ink, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
    }
    bitmap?.let { image ->
        if (write.isSvg) ApprovalSvgImage(
            bitmap = image,
            modifier = Modifier
                .heightIn(max = 160.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClickLabel = "查看大图", role = Role.Button) { imageSheetOpen = true },
        )
    } ?: run {
        if (write.isSvg) Text(
            when {
                rendering -> "正在加载图片预览…"
                // Also shows loading while a fetch is still pending: there is no content yet, the
                // device is online, a load is wanted and none has failed.
                effectiveContent == null && online && shouldLoad && !loadFailed -> "正在加载图片预览…"
                else -> "无法预览图片"
            },
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The button appears when content can be fetched or legacy content exists.
    if (write.loadsContent || legacyContent != null) {
        val title = when {
            write.isSvg -> "查看源码"
            write.path == null -> "查看详情"
            else -> "查看内容"
        }
        TextButton(onClick = { sourceSheetOpen = true }) { Text(title) }
        if (sourceSheetOpen) AlveFenSheet(title = title, onDismiss = { sourceSheetOpen = false }) {
            write.path?.let { path ->
                SelectionContainer { Text(path, color = muted, style = MaterialTheme.typography.bodySmall) }
            }
            effectiveContent?.let { content ->
                if (content.truncated) Text("这里只显示内容开头，完整内容请在电脑上查看。", color = muted)
                if (content.content.isEmpty()) Text("文件内容为空。", color = muted) else SelectionContainer {
                    Text(
                        content.content,
                        color = ink,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } ?: if (online && !loadFailed) {
                // Reached when there is no content yet, the device is online and no fetch has
                // failed.
                Text("正在读取内容…", color = muted)
            } else {
                Text("暂时无法读取内容。", color = muted)
                // Retry is offered only online; reconnecting restarts the fetch on its own through
                // the online key.
                if (online) TextButton(onClick = { retry += 1 }) { Text("重试") } else Unit
            }
        }
    }
    // The local copy allows a smart cast to non-null, which the delegated var does not.
    val currentBitmap = bitmap
    if (imageSheetOpen && currentBitmap != null) AlveFenSheet(
        title = "图片预览",
        onDismiss = { imageSheetOpen = false },
    ) {
        ZoomablePreviewImage(
            bitmap = currentBitmap,
            contentDescription = "待写入的图片",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .background(white),
        )
    }
}

@Composable
private fun ApprovalSvgImage(bitmap: Bitmap, modifier: Modifier) {
    // Fit inside the full width keeps the aspect ratio under the caller's height cap, with white
    // behind transparent areas.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "待写入的图片",
        modifier = modifier.fillMaxWidth().background(white),
        contentScale = ContentScale.Fit,
    )
}
