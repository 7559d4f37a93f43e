/*
 * The rows of the task view sheet that its item and step slots draw: the metadata line under an
 * item's title, a snapshot thumbnail that opens the zoom view, a file row, the steps header, one
 * step row and the empty state. Thumbnails are loaded by the sheet's owner into TaskThumbnail; the
 * snapshot only shows the loaded image, the failure or a placeholder, and a tap on a failure asks
 * for another attempt.
 */
package com.alvefen.mobile.conversations

import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.TaskViewItem
import com.alvefen.mobile.TaskViewStep
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import com.alvefen.mobile.paper
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val capturedAtFormat = DateTimeFormatter.ofPattern("M月d日 HH:mm")

/**
 * The kind of item, its source when known and the capture time, joined by dots.
 */
internal fun TaskViewItem.metadata(): String = listOfNotNull(
    if (isFrame) "终端画面" else if (file != null) "文件" else "截图",
    source,
    capturedAtFormat.format(Instant.ofEpochMilli(capturedAtMs).atZone(ZoneId.systemDefault())),
).joinToString("  ·  ")

/**
 * Opens the zoom view on this item; a frame keeps the generation it was shown under, so a newer
 * frame set can tell it is stale.
 */
internal fun onSnapshotTap(item: TaskViewItem, generation: String, zoom: MutableState<TaskZoom?>): () -> Unit = {
    zoom.value = TaskZoom(item, null, if (item.isFrame) generation else null)
}

@Composable
internal fun TaskSnapshot(preview: AttachmentInfo, thumb: TaskThumbnail, onTap: () -> Unit) {
    val image = thumb.image?.get()
    val failure = thumb.failure
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(paper)
            .clickable(
                role = Role.Button,
                onClickLabel = if (image == null && failure != null) "重试" else "放大画面",
            ) {
                // A failed load asks its owner for another attempt; anything else opens the zoom
                // view, which loads the full image itself.
                if (image == null && failure != null) thumb.attempt++ else onTap()
            },
        contentAlignment = Alignment.Center,
    ) {
        when {
            image != null -> Image(
                image.asImageBitmap(),
                contentDescription = preview.name,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
            failure != null -> Text(
                "$failure 点按重试",
                Modifier.padding(12.dp),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> Text("正在加载画面…", color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun TaskFileRow(name: String, onOpen: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(accentTint)
            .clickable(role = Role.Button, onClickLabel = "打开文件", onClick = onOpen)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            color = accentInk,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun TaskStepsHeader() {
    Text(
        "步骤",
        Modifier.padding(top = 8.dp),
        color = ink,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * showLabel marks the current step: it gets the "当前" tag and its running summary reads live.
 */
@Composable
internal fun TaskStepRow(step: TaskViewStep, showLabel: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .background(if (step.step.state == "running") accentInk else muted, RoundedCornerShape(50)),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (showLabel) {
                Text("当前", color = accentInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            }
            Text(step.step.label(showLabel), color = ink, style = MaterialTheme.typography.bodyMedium)
            (step.step.result ?: step.step.detail)?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        step.timestampMs?.let {
            Text(
                DateUtils.formatDateTime(LocalContext.current, it, DateUtils.FORMAT_SHOW_TIME),
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
internal fun TaskEmptyState() {
    Text(
        "这一轮还没有任务画面。",
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
