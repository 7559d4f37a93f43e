/*
 * Renders one user message in a conversation as a bubble aligned to the end of the row, followed
 * by a footer and an optional error line. UserBubble reads the entry's message and its optional
 * outgoing state and derives two flags, failedResume and resumeUnknown, that pick which footer
 * actions appear and what status text is shown. Each attachment is drawn as a tappable image, a
 * file row with open and save actions, or a plain label. Every user action is handed back through
 * a callback, mostly keyed by the outgoing message id, and the composable keeps no state of its
 * own.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.AttachmentLabel
import com.alvefen.mobile.AttachmentUploadControls
import com.alvefen.mobile.ConversationEntry
import com.alvefen.mobile.DeliveryStatus
import com.alvefen.mobile.MessageFooter
import com.alvefen.mobile.OutgoingMessage
import com.alvefen.mobile.white

// The bubble that draws one user message: its text, attachments, delivery footer
// and the actions offered for it.
@Composable
internal fun UserBubble(
    entry: ConversationEntry.User,
    onEdit: (String) -> Unit,
    onWithdraw: (String) -> Unit,
    online: Boolean,
    onRetryAttachment: (String) -> Unit,
    onCancelAttachment: (String) -> Unit,
    onRetryResume: (String) -> Unit,
    canRetryResume: (OutgoingMessage) -> Boolean,
    onCheckResume: (String) -> Unit,
    isCheckingResume: (String) -> Boolean,
    onPreviewImage: (AttachmentInfo, Bitmap?) -> Unit,
    onAttachmentFile: (AttachmentInfo, Boolean) -> Unit,
    onSendNow: (() -> Unit)?,
    sendNowEnabled: Boolean
) {
    val colors = MaterialTheme.colorScheme
    val outgoing = entry.outgoing
    // Non-null only when the message was sent with resumeOnSend and its delivery failed. It swaps
    // the footer status for a fixed label and supplies the retry-resume action.
    val failedResume = outgoing?.takeIf {
        it.resumeOnSend && it.status == DeliveryStatus.FAILED
    }
    // Non-null only for RESUME_UNKNOWN status. It enables the check-resume action, which is
    // disabled while isCheckingResume reports true for its requestId.
    val resumeUnknown = outgoing?.takeIf {
        it.status == DeliveryStatus.RESUME_UNKNOWN
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The bubble is capped at 84% of the available width, for example 400dp gives 336dp. The
        // error text below reuses this cap so both line up.
        val bubbleWidth = maxWidth * 0.84f
        // Groups the bubble, footer and error text as one accessibility traversal unit, all
        // aligned to the end.
        Column(
            modifier = Modifier.semantics { isTraversalGroup = true },
            horizontalAlignment = Alignment.End
        ) {
        // Inside the bubble, content is start-aligned even though the bubble itself sits at the
        // end of the row.
        Column(
            modifier = Modifier
                .widthIn(max = bubbleWidth)
                .background(colors.primaryContainer, userMessageShape)
                .padding(horizontal = 15.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Entries marked followUp get a small secondary-coloured label above the content.
            if (entry.followUp) {
                Text(
                    "追加请求",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.secondary,
                    fontWeight = FontWeight.SemiBold
                )
            }
            entry.message.attachments.forEach { attachment ->
                val preview = outgoing?.thumbnails?.get(attachment.id)
                // A file can be opened only when its size is known and it has either a
                // downloadUploadId or a match among the outgoing message's own attachments. With
                // no outgoing state, the `== true` check turns the null into false.
                val canOpenFile = attachment.sizeKnown &&
                    (attachment.downloadUploadId != null || outgoing?.attachments?.any {
                        it.id == attachment.id
                    } == true)
                // Images are always tappable for preview, whatever canOpenFile says. The thumbnail
                // passed along may be null.
                if (attachment.isImage) {
                    AttachmentLabel(
                        attachment = attachment,
                        preview = preview,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(white)
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "放大图片"
                            ) { onPreviewImage(attachment, preview) }
                            .padding(horizontal = 6.dp)
                    )
                } else if (canOpenFile) {
                    // Openable non-image files get a row holding a clickable label and a save
                    // button.
                    Row(
                        modifier = Modifier
                            .background(white, RoundedCornerShape(10.dp))
                            .padding(start = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight with fill = false lets a long label shrink without pushing the
                        // save button out of the row.
                        AttachmentLabel(
                            attachment = attachment,
                            preview = null,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .heightIn(min = 48.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "打开附件"
                                ) { onAttachmentFile(attachment, true) }
                        )
                        // The save button calls onAttachmentFile with false, while tapping the
                        // label passes true. The callback tells the two actions apart by that
                        // flag.
                        IconButton(
                            onClick = { onAttachmentFile(attachment, false) }
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Save,
                                contentDescription = "保存附件",
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                } else {
                    // Any other attachment is shown as a plain label with no actions.
                    AttachmentLabel(attachment, null)
                }
            }
            // Blank text is skipped, so a message with only attachments shows no empty text line.
            if (entry.message.text.isNotBlank()) {
                SelectionContainer {
                    Text(
                        entry.message.text,
                        color = colors.onPrimaryContainer,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // Upload controls appear only for messages not sent with resumeOnSend that are
            // uploading or waiting for an attachment retry. Retry is offered only while online.
            if (outgoing != null && !outgoing.resumeOnSend &&
                (outgoing.uploading || outgoing.retryAttachmentSend)
            ) {
                AttachmentUploadControls(
                    message = outgoing,
                    canRetry = online,
                    onRetry = { onRetryAttachment(outgoing.id) },
                    onCancel = {
                        onCancelAttachment(outgoing.id)
                    }
                )
            }
        }
        // Each footer action is passed as a lambda only when its condition holds and as null
        // otherwise. The status falls back to SENT when there is no outgoing state, and failed
        // covers both FAILED and UPLOAD_FAILED.
        MessageFooter(
            text = entry.message.text,
            timestampMs = entry.message.timestampMs,
            status = if (failedResume != null) "未发送" else (outgoing?.status ?: DeliveryStatus.SENT).label,
            failed = outgoing?.status in listOf(
                DeliveryStatus.FAILED,
                DeliveryStatus.UPLOAD_FAILED
            ),
            alignEnd = true,
            onEdit = outgoing?.takeIf { it.editable }?.let { { onEdit(it.id) } },
            onWithdrawQueued = outgoing?.takeIf {
                // Withdrawing needs all three at once: being online, QUEUED status and
                // canCancelQueue.
                online && it.status == DeliveryStatus.QUEUED && it.canCancelQueue
            }?.let { { onWithdraw(it.id) } },
            onRetryResume = failedResume?.let { { onRetryResume(it.id) } },
            retryResumeEnabled = failedResume != null && canRetryResume(failedResume),
            onCheckResume = resumeUnknown?.let { { onCheckResume(it.id) } },
            checkResumeEnabled = resumeUnknown != null && !isCheckingResume(resumeUnknown.requestId),
            onSendNow = onSendNow,
            sendNowEnabled = sendNowEnabled
        )
        // For a resumeOnSend message whose choice is not explicit, the error is suppressed. A null
        // error also hides the line, so the text appears only when an error exists and is not
        // suppressed.
        outgoing
            ?.let { if (it.resumeOnSend && !it.choice.isExplicit) null else it.error }
            ?.let {
                Text(
                    it,
                    modifier = Modifier.widthIn(max = bubbleWidth),
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
