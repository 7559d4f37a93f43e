/*
 * Pure decisions for sending a prompt: which mode to send, whether a submission may go out, and
 * whether receipts or transcript messages prove delivery. Nothing holds state. Receipt checks
 * trust a status only after a non-blank id match, and deliveryEvidence ranks an exact transcript
 * match above a same-room receipt.
 */
package com.alvefen.shared

/** Mode choice, queue state, and prompt receipt semantics. */
object MobileDelivery {

    /**
     * Falls back from a non-blank selection to a non-blank current mode, then to "execute"; e.g.
     * selected " " with current null yields "execute".
     */
    fun modeSendChoice(selected: String?, current: String?): String =
        selected?.takeIf { it.isNotBlank() } ?: current?.takeIf { it.isNotBlank() } ?: "execute"

    fun canSubmitMode(
        agent: String,
        selected: String?,
        modeSend: Boolean,
        running: Boolean,
        busyStatus: Boolean,
        canSend: Boolean,
        resumes: Boolean,
        accepts: Boolean,
        modes: List<String>?,
        queuedModes: List<String>?,
    ): Boolean {
        val mode = selected?.takeIf { it.isNotBlank() }
        if (modeSend) {
            if (!accepts) return false
            // A blank selection passes; otherwise the mode must be in queuedModes while running or
            // in modes when idle, and a null list rejects it.
            return mode == null || (if (running) queuedModes else modes).orEmpty().contains(mode)
        }
        if (mode == null) return true
        // A Claude agent that reports queued modes but does not resume skips the idle checks and
        // needs only acceptance and a queued-mode match.
        if (agent == "claude" && queuedModes != null && !resumes) {
            return accepts && queuedModes.contains(mode)
        }
        return !running && !busyStatus && (agent != "claude" || canSend && !resumes) &&
            modes.orEmpty().contains(mode)
    }

    fun canQueryRoomReceipt(submissionRoom: String, activeRoom: String): Boolean =
        submissionRoom.isNotBlank() && submissionRoom == activeRoom

    fun validResumeQueueReceipt(requestId: String, queueId: String?, modeSend: Boolean): Boolean =
        !modeSend || (requestId.isNotBlank() && requestId == queueId)

    /**
     * Yields null both for an id mismatch and for a status that matches no wire value.
     */
    fun queueReceipt(expectedId: String, receiptId: String, status: String): ReceiptState? =
        if (expectedId.isNotBlank() && expectedId == receiptId) ReceiptState.entries.find { it.wire == status } else null

    fun deliveryEvidence(
        hasExactUserMessage: Boolean,
        sameRoom: Boolean,
        receipt: ReceiptState?,
    ): ReceiptState? = when {
        // An exact transcript match wins even when the room differs or the receipt is missing.
        hasExactUserMessage -> ReceiptState.RECEIVED
        sameRoom -> receipt
        else -> null
    }

    fun resumeReceipt(status: String): ResumeReceiptState = when (status) {
        "resuming", "sending" -> ResumeReceiptState.PENDING
        "queued" -> ResumeReceiptState.QUEUED
        "sent" -> ResumeReceiptState.SENT
        "failed" -> ResumeReceiptState.FAILED
        else -> ResumeReceiptState.UNKNOWN
    }

    fun matchesUserMessage(
        requestId: String,
        modeSend: Boolean,
        acknowledgedMessageId: String?,
        role: String,
        clientId: String?,
        nativeMessageId: String?,
    ): Boolean = role == "user" && requestId.isNotBlank() &&
        (clientId == requestId ||
            (!acknowledgedMessageId.isNullOrBlank() && acknowledgedMessageId == nativeMessageId) ||
            // A mode send also matches when the stored native message id is the request id.
            (modeSend && nativeMessageId == requestId))

    /** Plan approval blocks submission; otherwise queueing, resuming, or a free send path accepts it. */
    fun acceptsSubmission(
        canSend: Boolean,
        canQueue: Boolean,
        resumes: Boolean,
        waiting: Boolean,
        hasPlanApproval: Boolean,
    ): Boolean =
        !hasPlanApproval && (canQueue || resumes || (canSend && !waiting))
}
