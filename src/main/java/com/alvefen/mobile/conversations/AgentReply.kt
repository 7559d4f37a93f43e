/*
 * Renders one agent turn of the conversation timeline as a single vertical column built from
 * shared timeline pieces. The process section (or else a bare author line) comes first, then the
 * selectable messages, the file list, a footer summarising non-commentary messages, and the
 * caller's own footer slot. Everything shown comes from the TimelineTurn; the function keeps no
 * state.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.MessageFooter
import com.alvefen.mobile.Status
import com.alvefen.mobile.TimelineTurn
import com.alvefen.mobile.TurnStatus
import com.alvefen.mobile.ReplyAuthor
import com.alvefen.mobile.TurnFiles
import com.alvefen.mobile.TurnProcess
import com.alvefen.mobile.hasFiles
import com.alvefen.mobile.hasProcess

// Lays out one agent turn: its process, author, messages, files and footer.
@Composable
internal fun AgentReply(
    turn: TimelineTurn,
    agentName: String,
    timeline: LazyListState,
    hasApprovals: Boolean,
    online: Boolean,
    active: Boolean,
    sessionStatus: Status?,
    onLoadImage: suspend (AttachmentInfo) -> Bitmap,
    onPreviewImage: (AttachmentInfo, Bitmap?) -> Unit,
    onFileClick: (String) -> Unit,
    footer: @Composable () -> Unit,
) {
    // isTraversalGroup has accessibility services read the whole reply as one group before moving
    // on; children sit 8dp apart.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { isTraversalGroup = true },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The process section gets the author name only when messages exist (takeIf yields null
        // otherwise), so a process-only turn shows no name; a turn with neither process nor
        // messages shows no author.
        if (turn.hasProcess) {
            TurnProcess(
                turn = turn,
                scrollState = timeline,
                hasApprovals = hasApprovals,
                active = active,
                sessionStatus = sessionStatus,
                agentName = agentName.takeIf { turn.messages.isNotEmpty() },
            )
        } else if (turn.messages.isNotEmpty()) {
            ReplyAuthor(name = agentName)
        }
        if (turn.messages.isNotEmpty()) {
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // key(item.id) ties each message's composition state to its id, so inserted or
                    // reordered messages keep their own state.
                    turn.messages.forEach { item ->
                        key(item.id) {
                            ReplyMessage(
                                message = item,
                                online = online,
                                loadBitmap = onLoadImage,
                                onAttachmentClick = onPreviewImage,
                            )
                        }
                    }
                }
            }
        }
        if (turn.hasFiles) {
            TurnFiles(turn, timeline, onFileClick)
        }
        // Commentary messages still render above but are left out of the footer's markdown,
        // timestamp and status.
        val actionableMessages = turn.messages.filterNot { it.isCommentary }
        if (actionableMessages.isNotEmpty()) {
            MessageFooter(
                text = actionableMessages.joinToString("\n\n") { it.text },
                timestampMs = actionableMessages.maxOfOrNull { it.timestampMs ?: 0L }?.takeIf { it > 0L },
                // Finished (or unknown-status) turns with an assistant reply are shown as completed.
                status =
                    TurnStatus.COMPLETED.label.takeIf {
                        (turn.status == TurnStatus.COMPLETED || turn.status == TurnStatus.UNKNOWN) &&
                            actionableMessages.any { item -> item.role == "assistant" }
                    },
            )
        }
        // The caller's footer always renders last, even for an empty turn.
        footer()
    }
}
