/*
 * Builds relay send parameters for an outgoing message, turns send responses and resume receipts
 * into delivery states on OutgoingMessage, and polls until the outcome is settled.
 * resolveResumeSend may first call "send" with parameters from sendParams and map the response
 * through withResumeSendResponse. If that gives no final state, it repeatedly fetches
 * resumeSendReceipt and maps each receipt through withResumeReceipt. continuationTarget checks any
 * receipt that names another session. Each state goes to the update callback, and polling stops
 * when update returns false.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayRejected
import com.alvefen.shared.MobileDelivery
import com.alvefen.shared.MobileRules
import com.alvefen.shared.ResumeReceiptState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Adds resumeVersion 1 only when resume is true; otherwise the object is returned unchanged.
 */
internal fun JSONObject.withResumeVersion(resume: Boolean): JSONObject = apply {
    if (resume) put("resumeVersion", 1)
}

/** User-facing text for a model-settings rejection, or null for any other rejection. */
internal val RelayRejected.modelSettingsMessage: String?
    get() {
        // A rejection whose delivery is unknown never yields text, so only definite rejections
        // with these two codes are mapped.
        if (deliveryUnknown) return null
        return when (errorCode) {
            "model_settings_busy" -> "本轮结束后可发送。"
            "model_settings_desktop_owned" -> "这条聊天正在电脑端使用。请在电脑端关闭该聊天后，从手机发送。"
            else -> null
        }
    }

internal fun OutgoingMessage.sendParams(
    ref: SessionRef,
    controls: ConversationControls?,
    capabilities: AgentCapabilities,
    uploadId: String?
): JSONObject = ref.params().put("text", text).withResumeVersion(resumeOnSend).apply {
    if (modeSend) put("modeSendVersion", 1)
    // A resume send carries no mode unless it is also a mode send.
    mode?.takeIf { !resumeOnSend || modeSend }?.let { put("mode", it.wire) }
    // Sends with model controls use queue version 2.
    if (controls != null) {
        put("queueVersion", 2)
    } else if (capabilities.queue) {
        // Without controls, queueVersion 1 is written only when the agent reports queue support;
        // with neither, the key is absent.
        put("queueVersion", 1)
    }
    uploadId?.let { put("attachmentUploadId", it) }
    choice.putIn(this)
}

/**
 * Handles two response shapes: a "resuming" acknowledgement, which must echo this requestId and
 * leaves the message unchanged, or a direct result that is mapped below.
 */
internal fun OutgoingMessage.withResumeSendResponse(response: JSONObject, ref: SessionRef): OutgoingMessage =
    if (response.opt("resuming") == true) {
        require(response.opt("requestId") == requestId) { "恢复回执与发送请求不匹配。" }
        this
    } else {
        // The queueId field is used only when status is "queued". A "queued" status with no id
        // still counts as a receipt, with hasReceipt true and queueId null.
        val queueId = response.queuedMessageId()
            ?: response.stringId("queueId")?.takeIf { response.opt("status") == "queued" }
        val hasReceipt = queueId != null || response.opt("status") == "queued"
        val messageId = response.stringId("messageId")
        if (hasReceipt) {
            require(
                MobileDelivery.validResumeQueueReceipt(requestId, queueId, modeSend)
            ) { "排队回执与发送请求不匹配。" }
        }
        val continuation = continuationTarget(response, ref)
        // Without a queue receipt, the response must name the same session, a valid continuation
        // or a messageId. Otherwise require throws, and resolveResumeSend treats that as no usable
        // answer.
        if (!hasReceipt) require(
            response.opt("id") == ref.id || continuation != null || messageId != null
        ) { "未收到发送回执。" }
        copy(
            status = if (hasReceipt) DeliveryStatus.QUEUED else DeliveryStatus.SENT,
            queueId = queueId,
            awaitingSnapshot = modeSend && !hasReceipt,
            queueAdmitted = queueId != null,
            turnId = response.stringId("turnId"),
            messageId = messageId,
            error = null,
            continuedTo = continuation
        )
    }

private fun OutgoingMessage.continuationTarget(
    receipt: JSONObject,
    source: SessionRef
): SessionRef? {
    val id = receipt.stringId("id")
    // No continuation is reported when the receipt names the source session, or names nothing for
    // a non-mode send. A mode send with no id falls through to require and throws.
    if (id == source.id || (id == null && !modeSend)) return null
    // A receipt naming another session must be a valid continuation of the source.
    require(
        id != null && MobileRules.validContinuation(
            source.agent,
            source.id,
            id,
            receipt.stringId("continuedFrom") ?: "",
            modeSend
        )
    ) { "电脑的接续回执与原会话不匹配。" }
    // The new session reference keeps the source's agent.
    return SessionRef(source.agent, id)
}

/** Maps a resume receipt onto the message's delivery state. */
internal fun OutgoingMessage.withResumeReceipt(
    receipt: JSONObject,
    ref: SessionRef? = null
): OutgoingMessage {
    // Receipts without a requestId skip the match check.
    if (receipt.has("requestId")) {
        require(receipt.opt("requestId") == requestId) { "恢复回执与发送请求不匹配。" }
    }
    return when (MobileDelivery.resumeReceipt(receipt.optString("status"))) {
        // A mode send that is not also a resume send stays SENDING. It is cancellable only while
        // the raw status is "resuming"; other sends show RESUMING.
        ResumeReceiptState.PENDING -> copy(
            status = if (modeSend && !resumeOnSend) DeliveryStatus.SENDING else DeliveryStatus.RESUMING,
            awaitingModePreparation = modeSend && !resumeOnSend && receipt.opt("status") == "resuming",
            error = null
        )
        ResumeReceiptState.QUEUED -> {
            val queueId = receipt.stringId("queueId")
            require(
                MobileDelivery.validResumeQueueReceipt(requestId, queueId, modeSend)
            ) { "排队回执与发送请求不匹配。" }
            // continuedTo is computed only when a session reference was passed in.
            copy(
                status = DeliveryStatus.QUEUED,
                queueId = queueId,
                queueAdmitted = queueId != null,
                error = null,
                continuedTo = ref?.let { continuationTarget(receipt, it) }
            )
        }
        ResumeReceiptState.SENT -> copy(
            status = DeliveryStatus.SENT,
            awaitingSnapshot = modeSend,
            turnId = receipt.stringId("turnId"),
            messageId = receipt.stringId("messageId"),
            error = null,
            continuedTo = ref?.let { continuationTarget(receipt, it) }
        )
        ResumeReceiptState.FAILED -> copy(
            status = DeliveryStatus.FAILED,
            error = receipt.stringId("error")
        )
        ResumeReceiptState.UNKNOWN -> copy(
            status = DeliveryStatus.RESUME_UNKNOWN,
            error = receipt.stringId("error")
        )
    }
}

/**
 * Non-string values and blank strings both become null.
 */
private fun JSONObject.stringId(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

suspend fun RelayClient.resolveResumeSend(
    ref: SessionRef,
    message: OutgoingMessage,
    initialParams: JSONObject?,
    timeSource: TimeSource = TimeSource.Monotonic,
    waitForPoll: suspend (Long) -> Unit = { delay(it) },
    update: (OutgoingMessage) -> Boolean
) {
    // first is null when no send was made, or when the send threw anything other than a definite
    // RelayRejected, such as a require failure.
    val first = try {
        initialParams?.let { params ->
            message.withResumeSendResponse(call("send", params, message.requestId), ref)
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine does not become a failed message.
        if (error is CancellationException) throw error
        (error as? RelayRejected)
            ?.takeIf { !it.deliveryUnknown }
            ?.let { rejected ->
                val settingsFailure = rejected.modelSettingsMessage
                message.copy(
                    status = DeliveryStatus.FAILED,
                    error = settingsFailure ?: error.message,
                    modelSettingsConflict = settingsFailure != null
                )
            }
    }
    // A terminal outcome of the send itself becomes visible immediately.
    if (first != null && first.status !in setOf(DeliveryStatus.RESUMING, DeliveryStatus.SENDING)) {
        update(first)
        return
    }
    val startedAt = timeSource.markNow()
    // true only when a send was attempted but produced no usable result.
    var deferredInitialUnknown = initialParams != null && first == null
    while (true) {
        val current = message.withResumeReceipt(
            resumeSendReceipt(ref, message.requestId),
            ref
        )
        // After a send without a usable answer, an UNKNOWN receipt is not shown
        // during the first five seconds; polling goes on instead.
        val deferFinalUnknown =
            deferredInitialUnknown &&
                current.status == DeliveryStatus.RESUME_UNKNOWN &&
                startedAt.elapsedNow() < 5.seconds
        if (!deferFinalUnknown) {
            // Polling stops if update returns false or the state is final (QUEUED, SENT, FAILED or
            // RESUME_UNKNOWN). After the first shown state, deferral no longer applies.
            if (
                !update(current) ||
                current.status !in setOf(DeliveryStatus.RESUMING, DeliveryStatus.SENDING)
            ) return
            deferredInitialUnknown = false
        }
        // Mode sends poll every 1.2 s for the first 60 s, then every 5 s; other sends always poll
        // every 1.2 s.
        waitForPoll(
            if (message.modeSend) {
                if (startedAt.elapsedNow() >= 60.seconds) 5_000L else 1_200L
            } else 1_200L
        )
        // Do not age Mode Send itself here; only its poll interval slows down.
        if (!message.modeSend && startedAt.elapsedNow() >= 60.seconds) break
    }
    // Reached only by non-mode sends still pending after 60 s. For example, a send still RESUMING
    // at 61 s breaks after its wait and is shown as RESUME_UNKNOWN, built from the original
    // message.
    update(message.copy(status = DeliveryStatus.RESUME_UNKNOWN))
}
