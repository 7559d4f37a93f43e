/*
 * Asks the relay to cancel a queued message, then updates the outbox and attachments only while
 * this connection is still current.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient

internal suspend fun AppController.withdrawCancelQueued(
    client: RelayClient,
    ref: SessionRef,
    queueId: String,
    connection: Binding,
    visit: Long,
    message: OutgoingMessage,
) {
    val response = client.call("cancelQueued", ref.params().put("queueId", queueId))
    // A replaced binding means the reply belongs to a stale connection, so nothing local changes.
    if (binding !== connection) return
    // Visibility needs both the same session and the same conversation visit.
    val visible = selected == ref && visit == conversationVisit
    if (response.opt("cancelled") == true) {
        if (visible || message.tracksQueuedMode) {
            // Only when visible is the message added before cancelConfirmed runs.
            val messages = if (visible) outgoing(ref).put(message) else outgoing(ref)
            outbox[ref] = messages.cancelConfirmed(setOf(queueId))
            if (message.tracksQueuedMode) releaseSubmittedAttachments(message)
        }
    } else if (visible) {
        // A refused cancellation only surfaces an error while the conversation is visible.
        setActionError("这条消息已离开队列，正在核对会话状态。")
    }
}
