/*
 * Renders one task item in a lazy list: a divider, title, metadata, an optional snapshot and an
 * optional file row. A snapshot tap goes through onSnapshotTap with zoomState, and a file tap
 * passes the item's attachment to onFile.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.TaskView
import com.alvefen.mobile.TaskViewItem
import com.alvefen.mobile.line
import com.alvefen.mobile.muted

@Composable
internal fun LazyItemScope.TaskItemContent(
    items: List<TaskViewItem>,
    view: TaskView,
    thumbnails: Map<String, TaskThumbnail>,
    generation: String,
    zoomState: MutableState<TaskZoom?>,
    onFile: (AttachmentInfo) -> Unit,
    index: Int
) {
    // The index comes from the lazy list and must lie within items, or the lookup throws.
    val item = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every item except the first one is separated from the previous by a divider
        if (item.id != view.items.first().id) HorizontalDivider(color = line)
        Text(item.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(item.metadata(), color = muted, style = MaterialTheme.typography.bodySmall)
        val thumb = thumbnails[item.presentationKey]
        val preview = item.preview
        // The snapshot is drawn only when there is a thumbnail for the item's presentationKey and
        // a preview. If either is missing, it is skipped.
        if (thumb != null && preview != null) {
            // Keyed on item and generation, so the tap handler is rebuilt when either changes and
            // reused otherwise.
            val onTap = remember(item, generation) { onSnapshotTap(item, generation, zoomState) }
            TaskSnapshot(preview, thumb, onTap)
        }
        item.file?.let { file ->
            val onOpen = remember(onFile, file) { { onFile(file) } }
            TaskFileRow(file.name, onOpen)
        }
    }
}
