/*
 * Checks whether a pending first message has already created a session on the computer, then
 * updates the new-conversation draft to match. When the room changed, it searches for a matching
 * confirmed session itself, turns the result into a "created" or "unknown" receipt and sets the
 * next retry 30 seconds out. Otherwise it asks the relay for a "newSessionReceipt" by the
 * message's request id. Failures other than cancellation end the check with no change. Results
 * from a connection that is no longer the controller's binding are dropped.
 */
package com.alvefen.mobile

import android.os.SystemClock
import com.alvefen.mobile.connection.Binding
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class CheckFirstMessageReceipt(
    private val connection: Binding,
    private val pending: FirstMessageSubmission,
    private val controller: AppController
) {
    suspend fun execute() {
        with(controller) {
            val receipt = try {
                val client = relayClient(connection)
                if (pending.roomChanged) {
                    // Passes the draft's recorded unconfirmed session id only while the
                    // controller's current draft is still this submission's draft; otherwise null.
                    val draftSessionId = newConversationDraft?.takeIf { it.id == pending.draft.id }?.unconfirmedSessionId
                    val found = findConfirmedSession(
                        connection,
                        client,
                        pending.draft.agentId,
                        pending.draft.projectId,
                        pending.message,
                        draftSessionId
                    )
                    // The binding may have changed during the search, so a result from the old
                    // connection is not applied and the retry time stays as it was.
                    if (binding != connection) return
                    // Measured on the elapsed-since-boot clock, which wall-clock changes do not
                    // move; at 100_000 ms the retry time becomes 130_000 ms.
                    pending.retryAt = SystemClock.elapsedRealtime() + 30_000
                    // In this branch the receipt is only ever "created" with the found id, or
                    // "unknown" with no id.
                    found?.let { JSONObject().put("status", "created").put("id", it.id) } ?: JSONObject().put("status", "unknown")
                } else {
                    client.call(
                        "newSessionReceipt",
                        JSONObject().put("requestId", pending.message.requestId)
                    )
                }
            } catch (exception: Exception) {
                // Rethrown so coroutine cancellation still propagates; any other error leaves all
                // state as it was.
                if (exception is CancellationException) throw exception
                return
            }
            // Also covers the relay call path, which has no check of its own.
            if (binding != connection) return
            // An empty or unlisted status matches no branch and leaves state unchanged.
            when (receipt.optString("status")) {
                "created" -> (receipt.opt("id") as? String)?.takeIf { it.isNotBlank() }?.let { finishFirstMessage(pending, it) }
                "failed" -> {
                    // While the draft is still shown, the message is marked failed with the
                    // computer's error or a default text. Otherwise the submission is cancelled
                    // and its temporary attachment files are deleted.
                    if (newConversationDraft?.id == pending.draft.id) {
                        showFirstMessage(
                            pending,
                            pending.message.copy(
                                status = DeliveryStatus.FAILED,
                                error = receipt.optString("error").ifBlank { "电脑未能创建会话。" }
                            )
                        )
                    } else {
                        cancelFirstMessage(pending)
                        removeTemporaryFiles(pending.draft.attachments.files)
                    }
                }
                "missing" -> {
                    // "missing" means no session came from this request. After a stop request,
                    // this counts as a cancellation.
                    if (pending.stopRequested) {
                        if (newConversationDraft?.id == pending.draft.id) {
                            showFirstMessage(
                                pending,
                                pending.message.copy(status = DeliveryStatus.CANCELLED, error = null)
                            )
                        } else {
                            cancelFirstMessage(pending)
                        }
                    } else {
                        // Without a stop request, nothing is done once the draft has been
                        // replaced.
                        if (newConversationDraft?.id != pending.draft.id) return
                        // After a room change the message is not sent again automatically; the
                        // user is asked to check the session on the original computer instead.
                        if (pending.roomChanged) {
                            showFirstMessage(
                                pending,
                                pending.message.copy(
                                    error = "上次发送尚未确认。请在原电脑上核对会话。"
                                )
                            )
                        } else {
                            startFirstMessage(pending, false)
                        }
                    }
                }
                "unknown" -> {
                    showFirstMessage(
                        pending,
                        pending.message.copy(
                            error = "电脑尚无法确认首条消息。请核对电脑上的会话。"
                        )
                    )
                    // Only a non-blank string id counts.
                    val id = (receipt.opt("id") as? String)?.takeIf { it.isNotBlank() }
                    // After a stop request, a known id finishes the message. Otherwise the id,
                    // which may be null, is stored as the draft's unconfirmed session, and the
                    // copy is skipped when the id is unchanged.
                    if (pending.stopRequested && id != null) {
                        finishFirstMessage(pending, id)
                    } else {
                        newConversationDraft?.takeIf { it.id == pending.draft.id }?.let {
                            if (id != it.unconfirmedSessionId) {
                                newConversationDraft = it.copy(unconfirmedSessionId = id)
                            }
                        }
                    }
                }
            }
        }
    }
}
