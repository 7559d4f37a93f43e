/*
 * Renders one timeline reply: an optional role label, the body as plain text or Markdown, then a
 * preview per attachment, with clicks reported through onAttachmentClick.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.Markdown
import com.alvefen.mobile.ReplyImage
import com.alvefen.mobile.TimelineMessage

// Lays out a reply's role label, its text and its attachment previews.
@Composable
internal fun ReplyMessage(message: TimelineMessage, online: Boolean, loadBitmap: suspend (AttachmentInfo) -> Bitmap, onAttachmentClick: (AttachmentInfo, Bitmap?) -> Unit) {
    // Role is checked before kind, so a system or error message of kind plan keeps its role label;
    // other messages get none.
    val roleLabel = when {
        message.role == "system" -> "系统"
        message.role == "error" -> "错误"
        message.kind == "plan" -> "计划"
        else -> null
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        roleLabel?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium) }
        // System and error text skips Markdown parsing.
        if (message.role == "system" || message.role == "error") {
            Text(message.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            // Attachments with a markdownPath become local image links keyed by that path, the
            // last winning on duplicates; clicking one passes a null bitmap, and the map is
            // rebuilt only when attachments or the handler change.
            if (message.text.isNotBlank()) Markdown(message.text, imageLinks = remember(message.attachments, onAttachmentClick) { message.attachments.mapNotNull { attachment -> attachment.markdownPath?.let { it to { onAttachmentClick(attachment, null) } } }.toMap() })
        }
        // Keying by id keeps each preview's state with its attachment if the list reorders.
        message.attachments.forEach { attachment -> key(attachment.id) { ReplyImage(attachment, online, loadBitmap, onAttachmentClick) } }
    }
}
