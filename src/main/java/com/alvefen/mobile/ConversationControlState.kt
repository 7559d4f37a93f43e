/*
 * Works out the conversation screen's control state from a Session snapshot: whether a reply is
 * running, what the composer accepts, which model and work mode can be picked, and whether stop is
 * offered. It also reads and stops sessions through the relay. The predicates build on one
 * another: runningReply feeds resumesOnSend, which feeds acceptsSubmission, showsComposerInput,
 * canSubmitMode and the mode pickers, so changing an early property changes everything after it.
 * readConversation follows paged queue cursors. stopConversation either calls stopSession or falls
 * back to interrupting a turn and cancelling queued items one by one.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient
import com.alvefen.shared.MobileDelivery
import java.util.concurrent.CancellationException

/**
 * When controls are present their running flag decides, even if it is false. Only without controls
 * is a running reply inferred from an interruptible turn id or a RUNNING or WAITING status.
 */
internal val Session.runningReply: Boolean
    get() = controls?.running ?: (interruptibleTurnId != null || status == Status.RUNNING || status == Status.WAITING)

/**
 * Resume-on-send applies only to claude sessions that can send and have no reply running.
 */
internal val Session.resumesOnSend: Boolean
    get() = ref.agent == "claude" && capabilities.send && canResumeOnSend && !runningReply

internal val Session.hasPlanApproval: Boolean get() = approvals.any { it.kind == "planApproval" }

internal val Session.hasPlanReview: Boolean get() = approvals.any { it.supportsPlanReview }

/**
 * Only a planApproval-kind approval counts as a pending decision. Approvals that merely support
 * plan review do not block submission.
 */
internal val Session.awaitingPlanDecision: Boolean get() = hasPlanApproval

/**
 * The canQueue argument is true only when controls report canQueue. Null controls count as
 * false.
 */
internal val Session.acceptsSubmission: Boolean
    get() = MobileDelivery.acceptsSubmission(
        canSend = canSend,
        canQueue = controls?.canQueue == true,
        resumes = resumesOnSend,
        waiting = status == Status.WAITING,
        hasPlanApproval = awaitingPlanDecision,
    )

/**
 * Codex is always eligible, while other agents need the runtime capability. The queue item must
 * exist with this id and be flagged canSendNow, so an unknown id gives false.
 */
internal fun Session.canSendQueuedNow(queueId: String): Boolean =
    (ref.agent == "codex" || runtimeCapabilities?.sendQueuedNow == true) &&
        controls?.queue.orEmpty().any { it.id == queueId && it.canSendNow }

/**
 * For claude, a non-null canDraft overrides the status-based fallback, and resume-on-send always
 * shows input. Other agents show input only when submissions are accepted or a plan review can be
 * answered by sending.
 */
internal val Session.showsComposerInput: Boolean
    get() = if (ref.agent == "claude") {
        resumesOnSend || (canDraft ?: (acceptsSubmission || status == Status.IDLE ||
            status == Status.RUNNING || status == Status.WAITING))
    } else acceptsSubmission || (capabilities.send && hasPlanReview)

internal val Session.modelSettingsBusy: Boolean
    get() = runningReply || status == Status.RUNNING || status == Status.WAITING

/**
 * Hard disqualifiers come first. A resumable session returns true before the READONLY check, so a
 * READONLY claude session that resumes on send can still choose a model. A busy session qualifies
 * only if the composer is visible or stop is possible.
 */
internal fun Session.canChooseModel(connected: Boolean): Boolean {
    if (!connected || models.isEmpty() || !capabilities.send || status == Status.OFFLINE)
        return false
    if (resumesOnSend) return true
    if (status == Status.READONLY) return false
    if (canSend) return true
    return modelSettingsBusy && (showsComposerInput || controls?.canStop == true)
}

/**
 * A non-explicit choice always passes. An explicit choice is blocked while a reply runs or the
 * session is RUNNING or WAITING.
 */
internal fun Session.canSubmitModelChoice(choice: ModelChoice): Boolean =
    !choice.isExplicit || !modelSettingsBusy

/**
 * Mode sends need mode-send support and an admissible mode. Resume or Mac-mode retries need only
 * acceptsSubmission. Plain retries need canSend with no waiting status or pending plan decision.
 */
internal fun Session.canRetrySend(message: OutgoingMessage): Boolean =
    canSubmitModelChoice(message.choice) && when {
        message.modeSend -> supportsModeSend && canSubmitMode(message.mode) && acceptsSubmission
        message.resumeOnSend || message.retryFollowingMacMode -> acceptsSubmission
        else -> canSend && status != Status.WAITING && !awaitingPlanDecision
    }

internal val Session.supportsQueuedMode: Boolean
    get() = ref.agent == "claude" && queuedModeOptions != null && !resumesOnSend

/**
 * True when the mode travels without a mode-send, so the draft's mode has to be tracked
 * separately.
 */
internal fun Session.tracksDraftModeAdmission(
    mode: ConversationMode?,
    choice: ModelChoice,
): Boolean = !supportsModeSend && mode != null && (supportsQueuedMode || choice.isExplicit)

internal fun OutgoingMessage.restoresDraftMode(ref: SessionRef): Boolean =
    ref.agent == "claude" || choice.isExplicit

/**
 * For example, a claude message with mode PLAN and current EXECUTE gives true. A null current
 * always gives false.
 */
internal fun OutgoingMessage.replacesDraftMode(
    ref: SessionRef,
    current: ConversationMode?,
): Boolean = restoresDraftMode(ref) && current != null && current != mode

/**
 * Modes are passed as wire strings. Null modeOptions pass null, which is distinct from an empty
 * list.
 */
internal fun Session.canSubmitMode(choice: ConversationMode?): Boolean = MobileDelivery.canSubmitMode(
    agent = ref.agent,
    selected = choice?.wire,
    modeSend = supportsModeSend,
    running = runningReply,
    busyStatus = status == Status.RUNNING || status == Status.WAITING,
    canSend = canSend,
    resumes = resumesOnSend,
    accepts = acceptsSubmission,
    modes = modeOptions?.map { it.wire },
    queuedModes = queuedModeOptions?.map { it.wire },
)

/**
 * Resumable mode-send sessions defer entirely to canSubmitMode, even if READONLY or OFFLINE. The
 * final fallback lets codex switch into plan mode during a running reply. Null modeOptions reject,
 * while an empty set accepts any mode.
 */
internal fun Session.canSelectWorkMode(choice: ConversationMode): Boolean = when {
    supportsModeSend && resumesOnSend -> canSubmitMode(choice)
    status == Status.READONLY || status == Status.OFFLINE -> false
    canSubmitMode(choice) -> true
    else -> {
        val supportedModes = modeOptions ?: return false
        ref.agent == "codex" && capabilities.planMode && capabilities.send && runningReply &&
            (canSend || controls?.canQueue == true || controls?.canStop == true) &&
            (supportedModes.isEmpty() || choice in supportedModes)
    }
}

internal val ConversationMode.alternate: ConversationMode
    get() = when (this) {
        ConversationMode.EXECUTE -> ConversationMode.PLAN
        ConversationMode.PLAN -> ConversationMode.EXECUTE
    }

/**
 * Returns the next work mode to offer, or null when that mode cannot be
 * selected.  The draft's own mode is always allowed.
 */
internal fun Session.nextWorkMode(
    current: ConversationMode?,
    draftFallback: ConversationMode? = null,
    claudeMode: ClaudeComposerMode? = null,
): ConversationMode? {
    // The candidate flips the current mode, otherwise takes the composer's next mode, otherwise
    // defaults to PLAN. For example, current null with claudeMode.next EXECUTE gives EXECUTE.
    val candidate = current?.alternate ?: claudeMode?.next ?: ConversationMode.PLAN
    // The draft's fallback is always allowed. With a claude composer mode, the candidate must be
    // its next mode, or the composer must be unlimited and the mode submittable. Without one,
    // canSelectWorkMode decides.
    val allowed = if (candidate == draftFallback) true
    else claudeMode?.let {
        candidate == it.next || (it.limitation == null && canSubmitMode(candidate))
    } ?: canSelectWorkMode(candidate)
    return candidate.takeIf { allowed }
}

internal fun Session.claudeComposerMode(
    connected: Boolean,
    offline: Boolean = false,
    busy: Boolean = false,
    choice: ConversationMode? = null,
): ClaudeComposerMode {
    // On the queued-mode path the toggle is offered without limitation. For example, choice and
    // mode both null gives EXECUTE.alternate, which is PLAN.
    if (connected && supportsQueuedMode && status != Status.READONLY &&
        status != Status.OFFLINE) {
        val next = (choice ?: mode ?: ConversationMode.EXECUTE).alternate
        return ClaudeComposerMode(next, null)
    }
    val supportedModes = modeOptions ?: emptySet()
    // Picks the first supported mode other than the current one that can be submitted now.
    val next = supportedModes.firstOrNull { it != mode && canSubmitMode(it) }
    // Order matters: connection state, plan approval, waiting, running and local busyness outrank
    // an available mode. For example, a connected idle session that can send, in PLAN mode with
    // PLAN supported but no submittable alternative, gets MAC_PLAN.
    val limitation = when {
        !connected && offline -> ClaudeModeLimitation.DISCONNECTED
        !connected -> ClaudeModeLimitation.SYNCING
        hasPlanApproval -> ClaudeModeLimitation.PLAN_APPROVAL
        status == Status.WAITING -> ClaudeModeLimitation.WAITING
        runningReply || status == Status.RUNNING -> ClaudeModeLimitation.RUNNING
        busy || !canSend -> ClaudeModeLimitation.SYNCING
        next != null -> null
        mode == ConversationMode.PLAN && supportedModes.contains(ConversationMode.PLAN) ->
            ClaudeModeLimitation.MAC_PLAN
        supportedModes.isNotEmpty() || !capabilities.planMode -> ClaudeModeLimitation.UNAVAILABLE
        else -> ClaudeModeLimitation.SYNCING
    }
    // A next mode is exposed only when nothing limits it.
    return ClaudeComposerMode(if (limitation == null) next else null, limitation)
}

internal fun Session?.canStopReply(
    connected: Boolean,
    outgoing: OutgoingMessages = OutgoingMessages(),
): Boolean {
    if (!connected || this == null) return false
    // A blocking resume takes precedence over a pending submission.
    val tracked = outgoing.blockingResume ?: outgoing.pendingSubmission
    if (tracked != null) {
        // While a submission is in flight, stop is only offered for a mode-send
        // still awaiting preparation with a running, stoppable reply.
        return tracked.status == DeliveryStatus.SENDING &&
            tracked.awaitingModePreparation &&
            supportsModeSend &&
            controls?.let { it.running && it.canStop } == true
    }
    // Controls decide when present. Otherwise a non-blank interruptible turn id means a reply can
    // be stopped.
    return controls?.let { it.running && it.canStop } ?: !interruptibleTurnId.isNullOrBlank()
}

/**
 * The stop action replaces send only when the composer has no text and no files.
 */
internal fun showStopAction(draft: String, hasFiles: Boolean, canStop: Boolean): Boolean =
    canStop && draft.isBlank() && !hasFiles

internal suspend fun RelayClient.readConversation(
    ref: SessionRef,
    params: org.json.JSONObject,
): Session {
    // These version flags ask the relay for newer response shapes. modeSendVersion is sent only
    // for claude.
    if (ref.agent == "claude") params.put("modeSendVersion", 1)
    params.put("controlsVersion", 1)
    val snapshot = call("session", params)
    val first = Session.from(snapshot)
    // Without controls, a first queue page or a queueNext cursor, the first snapshot is returned
    // unchanged.
    val controls = first.controls ?: return first
    val firstQueue = controls.queue ?: return first
    val firstRaw = snapshot.getJSONObject("controls")
    var cursor = (firstRaw.opt("queueNext") as? String) ?: return first
    val seen = linkedSetOf<String>()
    val items = firstQueue.toMutableList()
    var complete = false
    try {
        // Follow queue pages until there is no next cursor; a repeated cursor
        // leaves the read incomplete.
        while (seen.add(cursor)) {
            val page = call(
                "sessionQueue",
                ref.params().put("after", cursor),
            )
            val pageControls = ConversationControls.from(page)
            // A page without a queue ends the loop with the read still incomplete.
            val pageQueue = pageControls.queue ?: break
            items += pageQueue
            val next = page.opt("queueNext") as? String
            if (next == null) {
                complete = true
                break
            }
            cursor = next
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops. Any other failure leaves complete
        // false.
        if (error is CancellationException) throw error
    }
    if (!complete) {
        // An incomplete queue read keeps the session but drops the partial queue.
        return first.copy(controls = controls.copy(queue = null))
    }
    // Deduplicates by id and keeps the first occurrence, so items a, b, b, c become a, b, c.
    val ordered = ArrayList<QueueItem>(items.size)
    val ids = HashSet<String>(items.size)
    items.forEach { item -> if (ids.add(item.id)) ordered += item }
    return first.copy(controls = controls.copy(queue = ordered))
}

internal suspend fun RelayClient.stopConversation(
    ref: SessionRef,
    known: Session?,
    capabilities: AgentCapabilities?,
): StopReceipt {
    // Use stopSession when it is supported or the known controls allow stopping;
    // otherwise work from the known or a freshly read session.
    val authoritative = if (capabilities?.stopSession == true ||
        known?.controls?.canStop == true
    ) {
        val stopParams = ref.params()
        if (ref.agent == "deepseek") {
            // Bind the stop to the known interruptible turn.
            known?.interruptibleTurnId?.let { stopParams.put("turnId", it) }
        }
        // This branch returns directly, so only the else branch yields a session. getJSONArray
        // throws if cancelledIds is absent. Non-string ids are skipped and a blank warning becomes
        // null.
        val receipt = call("stopSession", stopParams)
        val array = receipt.getJSONArray("cancelledIds")
        val cancelled = (0 until array.length()).mapNotNull { index ->
            array.opt(index) as? String
        }
        val warning = (receipt.opt("warning") as? String)?.takeIf(String::isNotBlank)
        return StopReceipt(cancelled.toSet(), warning)
    } else {
        // The known session is reused when present. Otherwise the session is read fresh.
        known ?: readConversation(ref, ref.params())
    }
    val controls = authoritative.controls ?: run {
        authoritative.interruptibleTurnId?.let { turnId ->
            // Without controls, interrupt the known turn directly.
            call("interrupt", ref.params().put("turnId", turnId))
            return StopReceipt()
        }
        // With no turn id to interrupt, a warning is given only if a reply appears to be running.
        val warning = if (authoritative.runningReply)
            "当前回复需在运行此会话的电脑窗口停止。" else null
        return StopReceipt(warning = warning)
    }
    val cancelled = linkedSetOf<String>()
    var warning: String? = null
    // Cancel each cancellable queued message from a fresh queue read.
    if (capabilities?.cancelQueue == true) {
        // The queue is read fresh rather than taken from the known session. A null queue from an
        // incomplete read adds a warning and cancels nothing.
        val queueItems = readConversation(ref, ref.params()).controls?.queue
        warning = if (queueItems == null)
            "消息队列状态待确认。" else null
        for (item in queueItems.orEmpty().filter(QueueItem::canCancel)) {
            try {
                val response = call(
                    "cancelQueued",
                    ref.params().put("queueId", item.id),
                )
                // Each failure overwrites warning, so only the last failure's message survives.
                if (response.optBoolean("cancelled")) cancelled += item.id
                else warning = "部分消息已离开队列，请核对会话状态。"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // An unconfirmed cancellation is not reported as cancelled.
                warning = "部分排队消息的撤销结果待确认。"
            }
        }
    }
    // A running reply puts stopReason, or the default message, ahead of any queue warning, joined
    // by a space.
    if (controls.running) {
        warning = listOfNotNull(
            controls.stopReason ?: "请在运行此会话的电脑窗口停止当前回复。",
            warning,
        ).joinToString(" ")
    }
    // A blank warning is reported as null.
    return StopReceipt(cancelledIds = cancelled, warning = warning?.takeIf(String::isNotBlank))
}
