/*
 * Helpers that turn composer actions into updates of Compose state and calls on AppController for
 * one session. They cover restoring an outgoing message into the drafts, choosing between pulling
 * a queued message back and asking first, sending the draft, switching work modes, and deciding
 * plan reviews. All state lives in the MutableState holders and drafts the caller passes in, and
 * these functions only read and write them. Send and restore apply their draft changes inside
 * callbacks that the controller invokes, so edit captures the current choice and mode first and
 * compares them again inside its callback. The screen that uses them, ConversationScreen, and
 * its entry Conversation follow: they assemble the header, timeline, composer, sheets and pages
 * and hand every action to these helpers or to the controller.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alvefen.mobile.AppController
import com.alvefen.mobile.Approval
import com.alvefen.mobile.ApprovalModeSheet
import com.alvefen.mobile.AttachmentDraft
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.AttachmentReadError
import com.alvefen.mobile.ConversationComposer
import com.alvefen.mobile.ConversationDraft
import com.alvefen.mobile.ConversationMode
import com.alvefen.mobile.ConversationSelection
import com.alvefen.mobile.FileDiffPage
import com.alvefen.mobile.ImageAttachmentPreview
import com.alvefen.mobile.LocalMessageFeedback
import com.alvefen.mobile.MAX_PREVIEW_EDGE
import com.alvefen.mobile.ModelSettingsSheet
import com.alvefen.mobile.Notice
import com.alvefen.mobile.OutgoingMessage
import com.alvefen.mobile.OutgoingMessages
import com.alvefen.mobile.Session
import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.acceptsSubmission
import com.alvefen.mobile.accounts.WorkspaceConnectionStatus
import com.alvefen.mobile.canChooseModel
import com.alvefen.mobile.canRetrySend
import com.alvefen.mobile.canStopReply
import com.alvefen.mobile.canSubmitModelChoice
import com.alvefen.mobile.claudeComposerMode
import com.alvefen.mobile.composerModelLabel
import com.alvefen.mobile.conversationBackground
import com.alvefen.mobile.decodeAttachmentPreview
import com.alvefen.mobile.imageSaveSourceFromBitmap
import com.alvefen.mobile.muted
import com.alvefen.mobile.nextWorkMode
import com.alvefen.mobile.replacesDraftMode
import com.alvefen.mobile.restoresDraftMode
import com.alvefen.mobile.showsComposerInput
import com.alvefen.mobile.supportsQueuedMode
import com.alvefen.mobile.taskView
import com.alvefen.mobile.tracksDraftModeAdmission
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// The id holders keep "" for no message, so a null id clears them.
private fun setMode(state: MutableState<ConversationMode?>, mode: ConversationMode?) {
    state.value = mode
}

private fun setSentId(state: MutableState<String>, id: String?) {
    state.value = id.orEmpty()
}

private fun setEditId(state: MutableState<String>, id: String?) {
    state.value = id.orEmpty()
}

internal fun setQueuedId(state: MutableState<String>, id: String) {
    state.value = id
}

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
    showMessage: (String) -> Unit,
    id: String,
) {
    // showMessage is called only from the controller's callback, and only once sendQueuedNow
    // invokes it.
    controller.sendQueuedNow(ref, id) { showMessage("已立即发送") }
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
    sessionMode: ConversationMode?,
    showMessage: (String) -> Unit,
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
                if (nextMode === sessionMode && !session.supportsQueuedMode) null else nextMode,
            )
        }
        nextMode
    }
    effective?.let { showMessage("已切到${it.label}模式") }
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

/**
 * Reached from the navigation's selection host with only the ref: it shows the controller's
 * current selection when that is the same session, else a plain selection of the ref.
 */
@Composable
fun Conversation(controller: AppController, conversation: SessionRef, onSelectDevice: () -> Unit) {
    val selection = controller.conversationSelection?.takeIf { it.ref == conversation }
        ?: ConversationSelection(conversation)
    ConversationScreen(controller, selection, onSelectDevice)
}

/**
 * The conversation screen: header, connection status, the timeline, the composer and the sheets
 * and pages opened from them. Drafts and the outbox live in the controller; the screen keeps only
 * which sheet is open and the mode and message ids the helpers above read and write.
 */
@Composable
fun ConversationScreen(controller: AppController, selection: ConversationSelection, onDevices: () -> Unit) {
    val ref = selection.ref
    val binding = controller.binding
    // The selected session's details; a frozen handoff history is shown over them.
    val session = selection.displaySession(controller.session?.takeIf { it.ref == ref })
    val online = controller.online == true
    val showMessage = LocalMessageFeedback.current
    val listState = rememberLazyListState()
    val modeState = remember(ref) { mutableStateOf<ConversationMode?>(null) }
    val sentIdState = remember(ref) { mutableStateOf("") }
    val editIdState = remember(ref) { mutableStateOf("") }
    val queuedIdState = remember(ref) { mutableStateOf("") }
    val approvalModeState = remember(ref) { mutableStateOf(false) }
    var configure by remember(ref) { mutableStateOf(false) }
    var planReviewId by remember(ref) { mutableStateOf<String?>(null) }
    var fileDiff by remember(ref) { mutableStateOf<FileDiffSelection?>(null) }
    var imagePreview by remember(ref) { mutableStateOf<AttachmentPreviewSelection?>(null) }
    var taskViewOpen by remember(ref) { mutableStateOf(false) }
    val draft = remember(ref) { controller.conversationDraft(ref) }
    val attachments = controller.attachmentDrafts[ref] ?: AttachmentDraft()
    val messages = controller.outgoing(ref)
    val loadImage: suspend (AttachmentInfo) -> Bitmap = remember(ref) {
        { attachment -> decodeAttachmentPreview(controller.attachmentPreviewBytes(ref, attachment), MAX_PREVIEW_EDGE) }
    }

    // Live updates follow the session while it is shown, restarting on a new connection.
    LaunchedEffect(ref, binding) { watchConversation(controller, ref) }

    Column(Modifier.fillMaxSize().background(conversationBackground)) {
        val taskView = remember(session) { session?.taskView() }
        ConversationHeader(
            title = session?.title ?: controller.snapshot.sessions.firstOrNull { it.ref == ref }?.title.orEmpty(),
            subtitle = session?.status?.label.orEmpty(),
            action = if (taskView?.hasContent == true) {
                { TextButton(onClick = { taskViewOpen = true }) { Text("任务画面") } }
            } else {
                null
            },
            onBack = { controller.open(null) },
        )
        WorkspaceConnectionStatus(controller, Modifier.padding(horizontal = 16.dp), onAction = onDevices)
        controller.actionError?.let { Notice(it, Modifier.padding(horizontal = 16.dp), controller::dismissError) }
        if (session == null || binding == null) {
            ConversationLoadingSkeleton(Modifier.weight(1f))
        } else {
            val agentName = controller.snapshot.agents.firstOrNull { it.id == ref.agent }?.name ?: ref.agent
            val stopping = controller.stoppingTurns[ref] != null
            Timeline(
                session = session,
                agentName = agentName,
                messages = messages,
                listState = listState,
                modifier = Modifier.weight(1f),
                editable = online && !controller.working,
                onEdit = { id ->
                    checkQueuedMessage(
                        false, messages, attachments, ref, controller, draft, draft, modeState,
                        queuedIdState, editIdState, draft, sentIdState, id,
                    )
                },
                onWithdraw = { id -> controller.withdrawQueued(ref, id) },
                onSendNow = { id -> queueSendNow(controller, ref, showMessage, id) },
                detailShown = fileDiff != null || imagePreview != null || taskViewOpen || planReviewId != null,
                onFileDiff = { turnId, path -> fileDiff = FileDiffSelection(turnId, path) },
                online = online,
                showFullTranscript = selection.handoffHistory == null,
                showPendingThinking = online,
                stopping = stopping,
                currentStatus = session.status,
                onRetryAttachment = { id -> controller.retryAttachmentSend(ref, id) },
                onCancelAttachment = { id -> controller.cancelAttachmentSend(ref, id) },
                onRetryResume = { id -> controller.retrySend(ref, id) },
                canRetryResume = { message -> session.canRetrySend(message) },
                onCheckResume = { id -> controller.checkResume(ref, id) },
                isCheckingResume = { requestId -> controller.checkingResume(requestId) },
                openAttachmentBitmap = loadImage,
                onPreviewImage = { attachment, bitmap ->
                    imagePreview = AttachmentPreviewSelection(attachment, bitmap, null)
                },
                onAttachmentFile = { attachment, open -> controller.openAttachmentFile(ref, attachment, open) },
                approvalDecisionRequested = { approval, allow, answers -> controller.decide(ref, approval.id, allow, answers) },
                binding = binding,
                loadApprovalWriteContent = { id -> controller.approvalWriteContent(ref, id) },
                openPlanReview = { id -> planReviewId = id },
            )
            if (session.showsComposerInput) {
                ConversationComposerArea(
                    controller, session, draft, attachments, messages, modeState, sentIdState, listState,
                    online, showMessage, { configure = true }, approvalModeState,
                )
            } else {
                session.readOnlyReason?.let { Notice(it, Modifier.padding(16.dp)) }
            }
        }
    }

    if (session == null) return
    if (configure) {
        ModelSettingsSheet(
            models = session.models,
            reloading = null,
            modelSource = null,
            selection = draft.choice,
            enabled = session.canChooseModel(online),
            onSelect = { draft.choice = it },
            onDismiss = { configure = false },
        )
    }
    if (approvalModeState.value) {
        ApprovalModeSheet(
            settings = session.approvalSettings,
            enabled = online && !controller.working,
            creating = false,
            onSelect = { controller.setApprovalMode(ref, it) },
            onDismiss = { approvalModeState.value = false },
            deepSeek = ref.agent == "deepseek",
        )
    }
    messages.messages.firstOrNull { it.id == editIdState.value }?.let { target ->
        EditOutgoingDialog(
            message = target,
            canSubmit = online && !controller.working,
            onDismiss = { setEditId(editIdState, null) },
            onSave = { text -> editOutgoingText(controller, ref, target, editIdState, text) },
        )
    }
    // A queued message that would overwrite the draft asks first: keep the draft and edit the
    // message in the dialog, or put the message into the composer.
    queuedIdState.value.takeIf { it.isNotEmpty() }?.let { id ->
        AlertDialog(
            onDismissRequest = { setQueuedId(queuedIdState, "") },
            title = { Text("保留输入框内容？") },
            text = { Text("输入框里已有内容。保留它并单独修改这条消息，或用这条消息替换输入框内容。") },
            confirmButton = {
                TextButton(onClick = {
                    setQueuedId(queuedIdState, "")
                    setEditId(editIdState, id)
                }) { Text("是") }
            },
            dismissButton = {
                ReplaceDraftButton(
                    id, queuedIdState, messages, controller, ref, editIdState, draft, modeState, draft, draft,
                    sentIdState,
                )
            },
        )
    }
    session.approvals.firstOrNull { it.id == planReviewId }?.let { review ->
        PlanReviewSheet(
            review = review,
            enabled = online && controller.planReviewSubmission == null,
            submitting = controller.planReviewSubmission == (ref to review.id),
            connected = online,
            error = null,
            onDismiss = {
                planReviewId = null
                dismissPlanReviewAction(controller, ref, review)
            },
            onApprove = { approvePlanReviewAction(controller, ref, review) },
            onSubmitFeedback = { reason -> rejectPlanReviewAction(controller, ref, review, reason) },
        )
    }
    fileDiff?.let { target ->
        FileDiffPage(
            path = target.path,
            supported = session.fileDiffVersion != null,
            onLoad = { controller.fileDiff(ref, target.turnId, target.path) },
            onClose = { fileDiff = null },
        )
    }
    imagePreview?.let { preview ->
        ImageAttachmentPreview(
            attachment = preview.attachment,
            thumbnail = preview.thumbnail,
            initialImage = preview.cachedImage,
            onLoad = { onLoading ->
                onLoading()
                loadImage(preview.attachment)
            },
            onSaveSource = { imageSaveSourceFromBitmap(preview.attachment.name, loadImage(preview.attachment)) },
            onClose = { imagePreview = null },
        )
    }
    if (taskViewOpen) {
        ConversationTaskView(controller, session, online) { taskViewOpen = false }
    }
}

/**
 * The composer of an open session: sending, stopping, the work mode, the model label and the
 * approval mode, each gated by what the session accepts now.
 */
@Composable
private fun ConversationComposerArea(
    controller: AppController,
    session: Session,
    draft: ConversationDraft,
    attachments: AttachmentDraft,
    messages: OutgoingMessages,
    modeState: MutableState<ConversationMode?>,
    sentIdState: MutableState<String>,
    listState: LazyListState,
    online: Boolean,
    showMessage: (String) -> Unit,
    onModels: () -> Unit,
    approvalModeState: MutableState<Boolean>,
) {
    val ref = session.ref
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val selectedMode = controller.selectedWorkMode(ref)
    val currentMode = selectedMode ?: modeState.value ?: session.mode
    val claudeMode = if (ref.agent == "claude") {
        session.claudeComposerMode(online, controller.online == false, controller.working, modeState.value)
    } else {
        null
    }
    val nextMode = session.nextWorkMode(currentMode, session.mode, claudeMode)
    val sendMode = modeState.value ?: selectedMode
    val model = session.models.firstOrNull { it.id == (draft.choice.model ?: session.model) }
    val hasFiles = attachments.files.isNotEmpty()
    ConversationComposer(
        text = draft.text,
        onTextChange = { draft.text = it },
        editable = true,
        enabled = online && !controller.working && session.acceptsSubmission && !attachments.preparing &&
            (draft.text.isNotBlank() || hasFiles) && session.canSubmitModelChoice(draft.choice),
        modelLabel = composerModelLabel(model?.name ?: draft.choice.model ?: session.model, draft.choice.effort ?: session.effort),
        onModel = { if (session.canChooseModel(online)) onModels() },
        onSend = {
            sendDraft(
                session, sendMode, controller, ref, draft, draft, draft, listState, focusManager, keyboard,
                sentIdState, modeState,
            )
        },
        disabledMessage = attachments.error,
        attachmentsEnabled = online && session.supportsAttachments,
        attachments = attachments,
        onAddAttachments = { uris -> controller.addConversationAttachments(ref, uris) },
        onRemoveAttachment = { id -> controller.removeConversationAttachment(ref, id) },
        mode = currentMode,
        planAvailable = nextMode != null,
        planUnavailableMessage = claudeMode?.limitation?.message ?: "当前会话暂不能切换工作模式。",
        onModeChange = {
            // Going back to the session's own mode clears the chosen one.
            switchMode(
                nextMode != null && nextMode == session.mode && selectedMode != null, false, controller, ref, session,
                nextMode, modeState, sentIdState, currentMode, session.mode, showMessage,
            )
        },
        approvalMode = session.approvalSettings?.current,
        onApproval = if (session.approvalSettings != null) {
            { openApprovalMode(focusManager, keyboard, approvalModeState) }
        } else {
            null
        },
        approvalSummary = "当前模式未知",
        onStop = if (session.canStopReply(online, messages)) {
            { controller.stopReply(ref) }
        } else {
            null
        },
        stopEnabled = controller.stoppingTurns[ref] == null,
        showPendingStop = messages.pendingSubmission != null,
        keepStopWithDraft = session.controls?.canQueue == true,
        showMode = session.capabilities.planMode || currentMode != null,
    )
}

/**
 * The task view sheet over the screen: items with their thumbnails, frames read through the
 * frame reader, steps, and the zoom view of a tapped snapshot.
 */
@Composable
private fun ConversationTaskView(controller: AppController, session: Session, online: Boolean, onDismiss: () -> Unit) {
    val ref = session.ref
    val view = remember(session) { session.taskView() }
    val listState = rememberLazyListState()
    val thumbnails = remember(ref) { HashMap<String, TaskThumbnail>() }
    val pageError = remember(ref) { mutableStateOf<String?>(null) }
    val zoom = remember(ref) { mutableStateOf<TaskZoom?>(null) }
    val retry = remember(ref) { mutableIntStateOf(0) }
    val generation = view.frameGeneration.orEmpty()
    val readFrame = rememberTaskFrameReader(view) { item, _ -> controller.taskFrame(ref, item.turnId, item.id, item.preview?.size ?: 0L) }
    // Retrying reloads the session, whose task view page comes with it.
    LaunchedEffect(retry.intValue) {
        if (retry.intValue == 0) return@LaunchedEffect
        pageError.value = null
        controller.refreshNow()
    }
    view.items.forEach { item ->
        val preview = item.preview ?: return@forEach
        val thumb = thumbnails.getOrPut(item.presentationKey) { TaskThumbnail() }
        key(item.presentationKey) {
            LaunchedEffect(item, thumb.attempt) {
                if (thumb.image?.get() != null) return@LaunchedEffect
                thumb.failure = null
                try {
                    val bytes = if (item.isFrame) readFrame(item) else controller.attachmentPreviewBytes(ref, preview)
                    thumb.image = WeakReference(decodeTaskPreview(bytes))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    thumb.failure = (error as? AttachmentReadError)?.message ?: "无法加载画面。"
                }
            }
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        TaskViewSheetContent(
            onDismiss, listState, view, thumbnails, generation,
            { file -> controller.openAttachmentFile(ref, file, true) },
            pageError, online, zoom, retry,
        ).Content()
    }
    val zoomed = zoom.value ?: return
    // A frame from an older frame set, or an item no longer listed, closes the zoom view.
    val shown = view.displayedItem(zoomed.item, zoomed.frameGeneration)
    val preview = shown?.preview
    if (shown == null || preview == null) {
        LaunchedEffect(zoomed) { zoom.value = null }
        return
    }
    val refreshError = remember(shown.id) { mutableStateOf("") }
    val refreshing = remember(shown.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ImageAttachmentPreview(
        attachment = preview,
        thumbnail = zoomed.thumbnail,
        onLoad = { onLoading ->
            onLoading()
            val bytes = if (shown.isFrame) readFrame(shown) else controller.attachmentPreviewBytes(ref, preview)
            decodeTaskViewPreview(bytes) ?: throw AttachmentReadError("暂时无法加载图片。")
        },
        onSaveSource = null,
        onClose = { zoom.value = null },
        overlay = if (shown.canRefresh) {
            {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(
                        onClick = {
                            refreshing.value = true
                            refreshError.value = ""
                            scope.launch {
                                refreshTaskPreview(
                                    { refreshZoomItem({ controller.refreshTaskItem(ref, it) }, shown, zoom) },
                                    refreshError,
                                    refreshing,
                                )
                            }
                        },
                        enabled = online && !refreshing.value,
                    ) { Text(if (refreshing.value) "正在刷新" else "刷新画面") }
                    if (refreshError.value.isNotEmpty()) Text(refreshError.value, color = muted)
                }
            }
        } else {
            null
        },
    )
}

/**
 * Shown in place of the timeline's items while the session has no entries yet.
 */
@Composable
internal fun EmptyTimeline() {
    Text(
        "还没有消息。",
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = muted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}
