/*
 * Asks the relay to replace the text of a queued outgoing message and stores the outcome through
 * putOutgoing. A reply that does not confirm the edit is treated like a failed call. In both cases
 * the message becomes UNCONFIRMED, editing is turned off, and the described error is kept.
 * Cancellation is rethrown without changing the message.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class EditOutgoing(
    private val ref: SessionRef,
    private val queueId: String,
    private val value: String,
    private val outgoing: OutgoingMessage,
    private val controller: AppController
) {
    suspend fun execute(client: RelayClient) {
        with(controller) {
            try {
                val response: JSONObject = client.call(
                    "editQueued",
                    ref.params().put("queueId", queueId).put("text", value)
                )
                // This passes only when "edited" is the boolean true; a missing key or the string
                // "true" throws.
                if (response.opt("edited") != true) {
                    throw IllegalArgumentException("未收到更新回执。")
                }
                // On success the message keeps its delivery status and editing flag; only the text
                // and error change.
                putOutgoing(ref, outgoing.copy(text = value, error = null))
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                putOutgoing(
                    ref,
                    outgoing.copy(
                        status = DeliveryStatus.UNCONFIRMED,
                        canEditQueue = false,
                        error = describe(exception)
                    )
                )
            }
        }
    }
}
