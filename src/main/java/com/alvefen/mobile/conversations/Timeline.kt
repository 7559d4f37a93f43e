/*
 * Builds the conversation timeline as a bottom-anchored LazyColumn of entries derived from the
 * session and the outgoing messages, with date markers and a latest-content snapshot remembered
 * per input. One LaunchedEffect compares the current newest submission, approval ids and latest
 * content against values remembered from its previous run, picks at most one scroll, then stores
 * the new values. Approval sections are built once as a composable lambda that every entry
 * receives and may place. Per-approval question drafts live in a state map that is scoped to the
 * session ref and pruned when approvals disappear.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.Approval
import com.alvefen.mobile.ApprovalWriteContent
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.ConversationEntry
import com.alvefen.mobile.OutgoingMessage
import com.alvefen.mobile.OutgoingMessages
import com.alvefen.mobile.Session
import com.alvefen.mobile.Status
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.conversationDateMarkers
import com.alvefen.mobile.conversationEntries
import com.alvefen.mobile.latestConversationContent
import java.time.ZoneId

// Lays out the conversation entries newest first and, unless a detail view is open, scrolls to a
// fresh submission, a newly pending approval or new content while the list is pinned near the top.
@Composable
internal fun Timeline(
    session: Session,
    agentName: String?,
    messages: OutgoingMessages,
    listState: LazyListState,
    modifier: Modifier,
    editable: Boolean,
    onEdit: (String) -> Unit,
    onWithdraw: (String) -> Unit,
    onSendNow: (String) -> Unit,
    detailShown: Boolean,
    onFileDiff: (String, String) -> Unit,
    online: Boolean,
    showFullTranscript: Boolean,
    showPendingThinking: Boolean,
    stopping: Boolean,
    currentStatus: Status?,
    onRetryAttachment: (String) -> Unit,
    onCancelAttachment: (String) -> Unit,
    onRetryResume: (String) -> Unit,
    canRetryResume: (OutgoingMessage) -> Boolean,
    onCheckResume: (String) -> Unit,
    isCheckingResume: (String) -> Boolean,
    openAttachmentBitmap: suspend (AttachmentInfo) -> Bitmap,
    onPreviewImage: (AttachmentInfo, Bitmap?) -> Unit,
    onAttachmentFile: (AttachmentInfo, Boolean) -> Unit,
    approvalDecisionRequested: (Approval, Boolean, Map<String, List<String>>) -> Unit,
    binding: Binding,
    loadApprovalWriteContent: suspend (String) -> ApprovalWriteContent,
    openPlanReview: (String) -> Unit,
) {
    val requests = session.approvals
    val orderedIds = requests.map { it.id }
    // Controls whether the latest reply shows live progress: the app must be online and no reply
    // may be stopping. It is passed to each entry as animateProgress.
    val animateProgress = online && !stopping
    val ordered = remember(session, messages, showPendingThinking, stopping) {
        // The pending-thinking entry is included only while no reply is stopping. asReversed puts
        // the newest entry at index 0, and reverseLayout then draws index 0 at the bottom, so
        // scrolling to item 0 shows the newest entry.
        session.conversationEntries(messages, showPendingThinking && !stopping).asReversed()
    }
    val zone = ZoneId.systemDefault()
    val dateMarkers = remember(ordered, zone) { ordered.conversationDateMarkers(zone) }
    val latest = remember(ordered) { ordered.latestConversationContent() }
    val latestTurnId = session.timeline?.lastOrNull()?.id
    // The 48dp pin tolerance is converted to pixels, so at density 2.0 it becomes 96 px.
    val pinThreshold = with(LocalDensity.current) { 48.dp.roundToPx() }
    // derivedStateOf recomposes only when the pinned flag flips, not on every scroll-offset
    // change. Pinned means the newest item is first visible and scrolled by at most the threshold.
    val pinnedToLatest = remember(listState, pinThreshold) {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 &&
                listState.firstVisibleItemScrollOffset <= pinThreshold
        }
    }
    val isAtTop = pinnedToLatest.value
    // Finds the standalone pending-approvals entry or the first reply that carries approvals. If
    // neither exists the result is -1, getOrNull yields a null key, and the approval-scroll branch
    // cannot fire.
    val approvalEntryIndex = ordered.indexOfFirst { entry ->
        entry == ConversationEntry.PendingApprovals ||
            entry is ConversationEntry.Reply && entry.hasApprovals
    }
    val approvalEntryKey = ordered.getOrNull(approvalEntryIndex)?.key
    // Drafts are keyed by approval id and then by question id, and the whole map is discarded when
    // session.ref changes.
    val questionAnswers = remember(session.ref) {
        mutableStateMapOf<String, Map<String, QuestionAnswerDraft>>()
    }
    // Previous latest content and previous submission start equal to the current values, so the
    // first run scrolls for neither. Previous approval ids start empty, so approvals already
    // pending on first composition count as new and are scrolled to.
    val previousLatest = remember { mutableStateOf(latest) }
    val previousApprovalIds = remember { mutableStateOf<List<String>>(emptyList()) }
    // The request id of the outgoing message with the largest timestamp, or null when no messages
    // exist.
    val latestSubmissionId = messages.messages.maxByOrNull { it.timestampMs }?.requestId
    val previousSubmission = remember { mutableStateOf(latestSubmissionId) }
    LaunchedEffect(
        latest,
        orderedIds,
        approvalEntryKey,
        latestSubmissionId,
        detailShown,
    ) {
        // Only the first matching branch runs. An open detail view suppresses all scrolling, a new
        // submission beats new approvals, and new approvals beat new content.
        when {
            detailShown -> Unit
            latestSubmissionId != null && latestSubmissionId != previousSubmission.value && ordered.isNotEmpty() ->
                listState.requestScrollToItem(0)
            approvalEntryIndex >= 0 && orderedIds.any { it !in previousApprovalIds.value } ->
                listState.scrollToItem(approvalEntryIndex)
            // Jumps to new content only when the list is pinned and the user is not scrolling.
            // isAtTop is the value captured by the composition that launched this effect.
            latest.newestEntryKey != null && latest != previousLatest.value && isAtTop && !listState.isScrollInProgress ->
                listState.requestScrollToItem(0)
        }
        // Drops drafts for approvals that are no longer pending. This also runs while a detail
        // view is shown.
        questionAnswers.keys.filter { it !in orderedIds }.forEach(questionAnswers::remove)
        // Previous values are recorded even while detail is shown. Closing the detail view
        // restarts the effect with nothing new, so changes that arrived meanwhile cause no scroll.
        previousApprovalIds.value = orderedIds
        previousLatest.value = latest
        previousSubmission.value = latestSubmissionId
    }
    val approvalContent: @Composable () -> Unit = {
        requests.forEach { req ->
            key(binding, session.ref, req.id) {
                ApprovalSection(
                    req,
                    editable,
                    session.capabilities.cancelQuestion || req.kind != "question",
                    questionAnswers[req.id].orEmpty(),
                    online,
                    remember(loadApprovalWriteContent, req) {
                        // Wrapped in remember keyed on the request so the callback keeps its
                        // identity across recompositions.
                        suspend { loadApprovalWriteContent(req.id) }
                    },
                    remember(openPlanReview, req) { { openPlanReview(req.id) } },
                    remember(questionAnswers, req) {
                        { id: String, draft: QuestionAnswerDraft ->
                            questionAnswers[req.id] = questionAnswers[req.id].orEmpty() + (id to draft)
                        }
                    },
                    remember(approvalDecisionRequested, req) {
                        { approved: Boolean, answers: Map<String, List<String>> ->
                            approvalDecisionRequested(req, approved, answers)
                        }
                    },
                )
            }
        }
    }
    LazyColumn(
        modifier = modifier
            .fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        reverseLayout = true,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom),
    ) {
        // Shows a placeholder item when there are no entries.
        if (ordered.isEmpty()) item(key = "empty") { EmptyTimeline() }
        // Stable entry keys preserve item state and scroll position as entries move. Lazy list
        // keys must be unique.
        val timelineItem = ConversationTimelineItem(
            ordered,
            dateMarkers,
            onEdit,
            onWithdraw,
            online,
            onRetryAttachment,
            onCancelAttachment,
            onRetryResume,
            canRetryResume,
            onCheckResume,
            isCheckingResume,
            onPreviewImage,
            onAttachmentFile,
            editable,
            stopping,
            latestTurnId,
            agentName.orEmpty(),
            listState,
            showFullTranscript,
            animateProgress,
            currentStatus,
            openAttachmentBitmap,
            onFileDiff,
            session,
            onSendNow,
            approvalContent,
        )
        items(ordered.size, key = { ordered[it].key }) { index -> timelineItem(this, index) }
    }
}
