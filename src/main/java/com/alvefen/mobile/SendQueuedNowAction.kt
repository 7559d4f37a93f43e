/*
 * Asks the relay to send a queued message now and records the outcome on the controller's outgoing
 * entry. On success the entry becomes SENT with the returned turn id. If delivery may have
 * happened despite a failure, the entry becomes UNCONFIRMED and is flagged for manual resolution,
 * and the error is rethrown to the caller. Both updates go through pending, which skips them when
 * the visit is no longer current or the entry already has a server key or is SENT or CANCELLED.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayRejected
import java.util.concurrent.CancellationException

internal class SendQueuedNowAction(
    private val ref: SessionRef,
    private val queueId: String,
    private val targetTurn: String?,
    private val controller: AppController,
    private val message: OutgoingMessage,
    private val connection: Binding,
    private val visit: Long,
    private val id: String,
) {
    suspend operator fun invoke(client: RelayClient) {
        try {
            val params = ref.params().put("queueId", queueId)
            targetTurn?.let { params.put("turnId", it) }
            val response = client.call("sendQueuedNow", params)
            val turn = response.opt("turnId") as? String
            // A reply without a turn id leaves delivery unknown, so it is treated as a rejection
            // with deliveryUnknown set.
            if (turn.isNullOrBlank()) {
                throw RelayRejected("发送结果待确认，请刷新原会话。", deliveryUnknown = true)
            }
            pending(controller, ref, message, connection, visit, id)?.let {
                controller.putOutgoing(
                    ref,
                    it.copy(status = DeliveryStatus.SENT, turnId = turn),
                )
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // This is also true for errors that are not RelayRejected, because the safe cast
            // yields null and null != false. Only a rejection whose deliveryUnknown is false
            // leaves the entry untouched.
            if ((error as? RelayRejected)?.deliveryUnknown != false) {
                pending(controller, ref, message, connection, visit, id)?.let {
                    controller.putOutgoing(
                        ref,
                        it.copy(
                            status = DeliveryStatus.UNCONFIRMED,
                            sendNowUnconfirmed = true,
                        ),
                    )
                }
            }
            throw error
        }
    }

    private fun pending(
        controller: AppController,
        ref: SessionRef,
        message: OutgoingMessage,
        binding: Binding,
        visit: Long,
        id: String,
    ): OutgoingMessage? {
        if (!controller.sendQueuedNowCurrentVisit(binding, ref, visit)) return null
        val current =
            controller
                .outgoing(ref)
                .messages
                .firstOrNull { it.id == id && it.requestId == message.requestId }
                ?: message
        return current.takeIf {
            it.serverKey == null &&
                it.status !in setOf(DeliveryStatus.SENT, DeliveryStatus.CANCELLED)
        }
    }
}
