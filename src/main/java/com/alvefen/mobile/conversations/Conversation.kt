/*
 * Helpers that turn composer actions into updates of Compose state and calls on AppController for
 * one session. They cover restoring an outgoing message into the drafts, choosing between pulling
 * a queued message back and asking first, sending the draft, switching work modes, and deciding
 * plan reviews. All state lives in the MutableState holders and drafts the caller passes in, and
 * these functions only read and write them. Send and restore apply their draft changes inside
 * callbacks that the controller invokes, so edit captures the current choice and mode first and
 * compares them again inside its callback.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.alvefen.mobile.AppController
import com.alvefen.mobile.Approval
import com.alvefen.mobile.AttachmentDraft
import com.alvefen.mobile.ConversationDraft
import com.alvefen.mobile.ConversationMode
import com.alvefen.mobile.OutgoingMessage
import com.alvefen.mobile.OutgoingMessages
import com.alvefen.mobile.Session
import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.replacesDraftMode
import com.alvefen.mobile.restoresDraftMode
import com.alvefen.mobile.supportsQueuedMode
import com.alvefen.mobile.tracksDraftModeAdmission

// The rest of this file declares the members listed below, which these helpers call:
// private fun setMode(state: MutableState<ConversationMode?>, mode: ConversationMode?)
// private fun setSentId(state: MutableState<String>, s: String?)
// private fun setEditId(state: MutableState<String>, s: String?)
// internal fun setQueuedId(state: MutableState<String>, s: String)

private fun openApprovalMode(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    approvalModeState: MutableState<Boolean>,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    approvalModeState.value = true
}

/**
 * An id that matches no message returns without changes. A message that cannot restore a draft
 * only has its id stored in editIdState, which editOutgoingText later clears after saving new
 * text.
 */
internal fun edit(
    messages: OutgoingMessages,
    controller: AppController,
    ref: SessionRef,
    editIdState: MutableState<String>,
    choiceDraft: ConversationDraft,
    modeState: MutableState<ConversationMode?>,
    textDraft: ConversationDraft,
    sourceDraft: ConversationDraft,
    sentIdState: MutableState<String>,
    id: String,
) {
    val message = messages.messages.firstOrNull { it.id == id } ?: return
    if (!message.canRestoreDraft) {
        setEditId(editIdState, id)
        return
    }
    // The choice and mode are captured before calling restoreDraft so the callback can tell
    // whether the user changed either of them before it ran.
    val desiredChoice = choiceDraft.choice
    val desiredMode = controller.selectedWorkMode(ref) ?: modeState.value
    controller.restoreDraft(ref, message) {
        textDraft.text = message.text
        sourceDraft.sourceId = message.id
        // The message's explicit choice replaces the draft only while the draft still holds the
        // same choice instance captured above. The draft receives a copy rather than the message's
        // own object.
        if (message.choice.isExplicit && choiceDraft.choice === desiredChoice) {
            choiceDraft.choice = message.choice.copy()
        }
        if (message.restoresDraftMode(ref)) {
            val currentMode = controller.selectedWorkMode(ref) ?: modeState.value
            // The comparison is by identity, so a mode the user picked after starting the restore
            // is kept. In that case message.mode is not applied.
            if (currentMode === desiredMode) {
                setMode(modeState, message.mode)
                // The controller selection changes only when the message has a non-null mode and
                // its modeSend is set.
                message.mode?.takeIf { message.modeSend }?.let {
                    controller.selectWorkMode(ref, it)
                }
                setSentId(sentIdState, null)
            }
        }
    }
}

/**
 * When value is true, nothing happens. A missing message, or one that cannot restore a draft,
 * falls through to edit.
 */
private fun checkQueuedMessage(
    value: Boolean,
    messages: OutgoingMessages,
    attachmentDraft: AttachmentDraft,
    ref: SessionRef,
    controller: AppController,
    textDraft: ConversationDraft,
    choiceDraft: ConversationDraft,
    modeState: MutableState<ConversationMode?>,
    queuedIdState: MutableState<String>,
    editIdState: MutableState<String>,
    sourceDraft: ConversationDraft,
    sentIdState: MutableState<String>,
    id: String,
) {
    if (value) return
    val message = messages.messages.firstOrNull { it.id == id && it.canRestoreDraft } ?: run {
        edit(messages, controller, ref, editIdState, choiceDraft, modeState, textDraft, sourceDraft, sentIdState, id)
        return
    }
    // The composer counts as empty when the text is blank, there are no attachments and the two
    // choices do not conflict. For example, a draft with explicit choice A and a message with
    // explicit choice B are not empty, so the id goes to queuedIdState instead of overwriting the
    // draft.
    val empty = textDraft.text.isBlank() && attachmentDraft.files.isEmpty() &&
        (!choiceDraft.choice.isExplicit || !message.choice.isExplicit || choiceDraft.choice == message.choice)
    if (empty && !message.replacesDraftMode(ref, controller.selectedWorkMode(ref) ?: modeState.value)) {
        edit(messages, controller, ref, editIdState, choiceDraft, modeState, textDraft, sourceDraft, sentIdState, id)
    } else {
        setQueuedId(queuedIdState, id)
    }
}

private fun queueSendNow(
    controller: AppController,
    ref: SessionRef,
    setConfig: (String) -> Unit,
    id: String,
) {
    // setConfig is called only from the controller's callback, and only once sendQueuedNow invokes
    // it.
    controller.sendQueuedNow(ref, id) { setConfig("已立即发送") }
}

private fun sendDraft(
    session: Session,
    mode: ConversationMode?,
    controller: AppController,
    ref: SessionRef,
    choiceDraft: ConversationDraft,
    textDraft: ConversationDraft,
    sourceDraft: ConversationDraft,
    listState: LazyListState,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    sentIdState: MutableState<String>,
    modeState: MutableState<ConversationMode?>,
) {
    val choice = choiceDraft.choice
    // Admission is computed before sending, from the choice and mode as they were when the user
    // sent.
    val assignsAdmission = session.tracksDraftModeAdmission(mode, choice)
    controller.send(ref, textDraft.text, choice, mode, sourceDraft.sourceId) { id: String ->
        textDraft.text = ""
        sourceDraft.sourceId = null
        // In the tracked case, the new message id is stored in sentIdState. Otherwise the local
        // mode is reset to null so it does not carry over to the next draft.
        if (assignsAdmission) {
            setSentId(sentIdState, id)
        } else {
            setMode(modeState, null)
        }
        listState.requestScrollToItem(0)
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

private fun switchMode(
    clear: Boolean,
    isPlan: Boolean,
    controller: AppController,
    ref: SessionRef,
    session: Session,
    nextMode: ConversationMode?,
    modeState: MutableState<ConversationMode?>,
    sentIdState: MutableState<String>,
    currentMode: ConversationMode?,
    previousMode: ConversationMode?,
    setConfig: (String) -> Unit,
) {
    // Clear or plan resets the local mode and sentId, and only clear also resets the controller's
    // mode. The announced mode is session.mode, unless it is the same object as currentMode.
    val effective: ConversationMode? = if (clear || isPlan) {
        if (clear) controller.clearWorkMode(ref)
        setMode(modeState, null)
        setSentId(sentIdState, null)
        session.mode?.takeUnless { it === currentMode }
    } else {
        if (nextMode == null) return
        setSentId(sentIdState, null)
        if (session.supportsModeSend) {
            controller.selectWorkMode(ref, nextMode)
            // If the controller did not adopt nextMode, the function returns without a
            // confirmation message.
            if (controller.selectedWorkMode(ref) !== nextMode) return
        } else {
            setMode(
                modeState,
                if (nextMode === previousMode && !session.supportsQueuedMode) null else nextMode,
            )
        }
        nextMode
    }
    effective?.let { setConfig("已切到${it.label}模式") }
}

private fun editOutgoingText(
    controller: AppController,
    ref: SessionRef,
    target: OutgoingMessage,
    editIdState: MutableState<String>,
    text: String,
) {
    controller.editOutgoing(ref, target.id, text)
    // editId is cleared right after the edit is handed to the controller.
    setEditId(editIdState, null)
}

private fun dismissPlanReviewAction(
    controller: AppController,
    ref: SessionRef,
    review: Approval,
) {
    controller.dismissPlanReview(ref, review.id)
}

private fun approvePlanReviewAction(
    controller: AppController,
    ref: SessionRef,
    review: Approval,
) {
    controller.decidePlanReview(ref, review.id, true)
}

private fun rejectPlanReviewAction(
    controller: AppController,
    ref: SessionRef,
    review: Approval,
    reason: String,
) {
    // Rejection passes false together with the user's reason. Approval passes true and no reason.
    controller.decidePlanReview(ref, review.id, false, reason)
}
