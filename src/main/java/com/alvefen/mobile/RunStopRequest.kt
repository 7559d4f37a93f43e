/*
 * Asks the relay to stop a conversation's running turn, then reconciles the outbox with the ids
 * the server reports as cancelled. After each await or network call the binding identity is
 * checked again, so results that arrive on a replaced connection are dropped. Failures are shown
 * as action errors only while the same session is selected and the connection is unchanged. Every
 * exit clears a stop state left in REQUESTING, bumps writeVersion and forces a refresh.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

internal suspend fun AppController.runStopRequest(
    receipt: SendReceipt?,
    connection: Binding,
    ref: SessionRef,
    known: Session,
    capabilities: AgentCapabilities,
    visit: Long,
    prior: List<OutgoingMessage>,
) {
    try {
        // Waits for any pending send so the stop request follows the message it may need to
        // cancel.
        receipt?.done?.await()
        if (binding !== connection) return
        val result = relayClient(connection).stopConversation(ref, known, capabilities)
        if (binding !== connection) return
        val current = selected == ref && visit == conversationVisit
        var stopMessages = outgoing(ref)
        if (current) {
            prior.forEach { message ->
                val confirmed = message.queueId in result.cancelledIds ||
                    message.requestId in result.cancelledIds
                if (confirmed && stopMessages.messages.none { it.id == message.id }) {
                    stopMessages = stopMessages.put(message)
                }
            }
            result.warning?.let(::setActionError)
            stoppingTurns[ref] = StopProgress.REFRESHING
        }
        val cancelled = stopMessages.messages.filter {
            it.tracksQueuedMode &&
                (it.queueId in result.cancelledIds || it.requestId in result.cancelledIds)
        }
        // Outside the current visit, only the request ids of tracked queued messages already in
        // the outbox are confirmed, not every id the server returned.
        val ids = if (current) {
            result.cancelledIds
        } else {
            cancelled.mapTo(LinkedHashSet(), OutgoingMessage::requestId)
        }
        if (ids.isNotEmpty()) outbox[ref] = stopMessages.cancelConfirmed(ids)
        cancelled.forEach(::releaseSubmittedAttachments)
    } catch (err: Exception) {
        if (err is CancellationException) throw err
        if (selected == ref && binding === connection) setActionError(describe(err))
    } finally {
        if (stoppingTurns[ref] == StopProgress.REQUESTING) stoppingTurns.remove(ref)
        writeVersion++
        refreshNow()
    }
}
