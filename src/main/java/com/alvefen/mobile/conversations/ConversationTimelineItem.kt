/*
 * Renders one row of a conversation timeline inside a lazy list, picking a composable by the kind
 * of entry at the given index. A ConversationTimelineItem holds the whole entry list, a map of
 * date markers keyed by entry key, and every callback the rows need. The lazy list calls it with
 * an index, and it looks up that entry and any date header for it. User entries become UserBubble,
 * replies become AgentReply, and both approval-related cases reuse the single pendingContent slot.
 * Live status and progress animation go only to the reply whose turn id matches latestTurnId.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.ConversationEntry
import com.alvefen.mobile.DeliveryStatus
import com.alvefen.mobile.OutgoingMessage
import com.alvefen.mobile.Session
import com.alvefen.mobile.Status
import com.alvefen.mobile.PendingThinking
import com.alvefen.mobile.StatusPill
import com.alvefen.mobile.amberLight
import com.alvefen.mobile.canSendQueuedNow
import com.alvefen.mobile.ink

/**
 * Invoked with the lazy item scope and an index, so a lazy list's per-index content can call an
 * instance directly; all its fields are read-only values fixed at construction.
 */
internal class ConversationTimelineItem(
    private val items: List<ConversationEntry>,
    private val dateMarkers: Map<String, Long>,
    private val onEdit: (String) -> Unit,
    private val onWithdraw: (String) -> Unit,
    private val online: Boolean,
    private val onRetryAttachment: (String) -> Unit,
    private val onCancelAttachment: (String) -> Unit,
    private val onRetryResume: (String) -> Unit,
    private val canRetryResume: (OutgoingMessage) -> Boolean,
    private val onCheckResume: (String) -> Unit,
    private val isCheckingResume: (String) -> Boolean,
    private val onPreviewImage: (AttachmentInfo, Bitmap?) -> Unit,
    private val onAttachmentFile: (AttachmentInfo, Boolean) -> Unit,
    private val enabled: Boolean,
    private val stopping: Boolean,
    private val latestTurnId: String?,
    private val agentName: String,
    private val state: LazyListState,
    private val historyResourcesAvailable: Boolean,
    private val animateProgress: Boolean,
    private val currentStatus: Status?,
    private val onLoadImage: suspend (AttachmentInfo) -> Bitmap,
    private val onFileDiff: (turnId: String, path: String) -> Unit,
    private val session: Session?,
    private val onSendNow: (String) -> Unit,
    private val pendingContent: @Composable () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val entry = items[index]
        // A date header is drawn above the entry only when the map holds a marker for its key;
        // entries without one render with no header.
        val date = dateMarkers[entry.key]
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (date != null) ConversationDate(date)
            when (entry) {
                is ConversationEntry.User -> {
                    // Only a queued message that may go out right now gets a send-now action.
                    val outgoing = entry.outgoing?.takeIf {
                        // A null queueId turns the let into null, which fails the == true check,
                        // so a message with no queue id never gets the action even when queued and
                        // online.
                        online &&
                            it.status == DeliveryStatus.QUEUED &&
                            it.queueId?.let { queueId -> session?.canSendQueuedNow(queueId) } == true
                    }
                    // Remembering keyed on the callback and the message gives UserBubble the same
                    // lambda across recompositions until either changes; when no message
                    // qualifies, UserBubble receives null and shows no send-now action.
                    val onSendOutgoingNow = outgoing?.let { queued ->
                        remember(onSendNow, queued) { SendNowAction(onSendNow, queued) }
                    }
                    UserBubble(
                        entry = entry,
                        onEdit = onEdit,
                        onWithdraw = onWithdraw,
                        online = online,
                        onRetryAttachment = onRetryAttachment,
                        onCancelAttachment = onCancelAttachment,
                        onRetryResume = onRetryResume,
                        canRetryResume = canRetryResume,
                        onCheckResume = onCheckResume,
                        isCheckingResume = isCheckingResume,
                        onPreviewImage = onPreviewImage,
                        onAttachmentFile = onAttachmentFile,
                        onSendNow = onSendOutgoingNow,
                        sendNowEnabled = enabled && !stopping
                    )
                }
                is ConversationEntry.Reply -> AgentReply(
                    turn = entry.turn,
                    agentName = agentName,
                    timeline = state,
                    hasApprovals = entry.hasApprovals,
                    online = online && historyResourcesAvailable,
                    active = animateProgress && entry.turn.id == latestTurnId && historyResourcesAvailable,
                    sessionStatus = if (entry.turn.id == latestTurnId) currentStatus else null,
                    onLoadImage = onLoadImage,
                    onPreviewImage = onPreviewImage,
                    onFileClick = remember(onFileDiff, entry) {
                        { path: String -> onFileDiff(entry.turn.id, path) }
                    },
                    footer = {
                        if (entry.hasApprovals) {
                            // The same hasApprovals flag also goes to AgentReply, so the approval
                            // content appears under a reply only when that reply is marked as
                            // pending.
                            pendingContent()
                        }
                    }
                )
                is ConversationEntry.PendingThinking -> PendingThinking()
                // PendingApprovals is matched by equality, not by type, and shows the shared
                // approval content as a row of its own rather than nested in a reply.
                ConversationEntry.PendingApprovals -> Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    pendingContent()
                }
                is ConversationEntry.ApprovalWait -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(amberLight, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Shows a fixed WAITING pill with the entry's reason below it on an amber
                    // card, whatever that reason says.
                    StatusPill(Status.WAITING)
                    Text(entry.reason, color = ink, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }

}
