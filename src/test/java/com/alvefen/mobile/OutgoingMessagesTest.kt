package com.alvefen.mobile

import com.alvefen.shared.ReceiptState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Receipts, connection loss and queue reconciliation of the messages the phone is sending. */
class OutgoingMessagesTest {
    private fun message(id: String, text: String = "ok", status: DeliveryStatus = DeliveryStatus.SENT, queueId: String? = null) =
        OutgoingMessage(id, "req-$id", text, 1L, ModelChoice(null, null), emptySet(), status = status, queueId = queueId)

    private fun session(json: String) = Session.from(JSONObject(json))

    @Test
    fun receiptsMoveAMessageOnlyWithEvidence() {
        val queued = message("a", status = DeliveryStatus.QUEUED, queueId = "q").copy(queueAdmitted = true, canEditQueue = true)
        assertEquals(DeliveryStatus.SENT, queued.applyReceipt(QueueReceipt("q", ReceiptState.RECEIVED)).status)
        assertNull(queued.applyReceipt(QueueReceipt("q", ReceiptState.RECEIVED)).queueId)
        // A receipt read in another room proves nothing; a matching transcript entry does.
        assertSame(queued, queued.applyReceipt(QueueReceipt("q", ReceiptState.FAILED), sameRoom = false))
        assertEquals(DeliveryStatus.SENT, queued.applyReceipt(null, sameRoom = false, exactHistory = true).status)
        val failed = queued.applyReceipt(QueueReceipt("q", ReceiptState.FAILED))
        assertEquals(DeliveryStatus.FAILED to "Claude 未能按所选模式发送。", failed.status to failed.error)
        // An admitted message that can no longer be confirmed has left the queue; an unadmitted one is unconfirmed.
        val unconfirmed = QueueReceipt("q", ReceiptState.UNCONFIRMED)
        assertEquals(DeliveryStatus.LEFT_QUEUE, queued.applyReceipt(unconfirmed).status)
        assertEquals(DeliveryStatus.UNCONFIRMED, queued.copy(queueAdmitted = false).applyReceipt(unconfirmed).status)
        // While a send-now is unconfirmed, a "still queued" receipt changes nothing.
        val sendingNow = queued.copy(sendNowUnconfirmed = true)
        assertSame(sendingNow, sendingNow.applyReceipt(QueueReceipt("q", ReceiptState.QUEUED)))
    }

    @Test
    fun aLostConnectionLeavesInFlightOutcomesOpen() {
        val lost = OutgoingMessages()
            .put(message("a", status = DeliveryStatus.SENDING))
            .put(message("b", status = DeliveryStatus.SENDING).copy(resumeOnSend = true))
            .put(message("c", status = DeliveryStatus.UPLOADING))
            .put(message("d", status = DeliveryStatus.QUEUED, queueId = "q"))
            .afterConnectionLoss()
        assertEquals(
            listOf(DeliveryStatus.UNCONFIRMED, DeliveryStatus.RESUME_UNKNOWN, DeliveryStatus.UPLOAD_WAITING, DeliveryStatus.QUEUED),
            lost.messages.map { it.status },
        )
    }

    @Test
    fun aTextOnlySendIsConfirmedOnlyByOneFreeEntry() {
        val reply = session(
            """{"agent":"codex","id":"s","status":"completed","timeline":[{"id":"t1","status":"completed",
               "messages":[{"id":"m1","role":"user","text":"ok"},{"id":"m2","role":"assistant","text":"done"}]}]}""",
        )
        val one = OutgoingMessages().put(message("a")).observe(reply, emptyList())
        assertEquals("t1", one.messages.single().turnId)
        // Two sends of the same text both point at the one entry: neither is confirmed.
        val two = OutgoingMessages().put(message("a")).put(message("b")).observe(reply, emptyList())
        assertEquals(listOf(null, null), two.messages.map { it.serverKey })
    }

    @Test
    fun theServerQueueBecomesMessagesAndPollingCyclesThroughIt() {
        val running = session(
            """{"agent":"codex","id":"s","status":"running","timeline":[],"controls":{"running":true,"canQueue":true,
               "queue":[{"id":"q1","text":"first","canCancel":true},{"id":"q2","text":"second","canSendNow":true,"sendNowPending":true}]}}""",
        )
        val seen = OutgoingMessages().observe(running, emptyList())
        assertEquals(listOf("first", "second"), seen.messages.map { it.text })
        assertEquals(listOf(DeliveryStatus.QUEUED, DeliveryStatus.UNCONFIRMED), seen.messages.map { it.status })
        assertEquals(listOf("q1", "q2"), seen.pollIds)
        // Ids just asked about go to the back of the order.
        assertEquals(listOf("q2", "q1"), seen.observe(running, listOf("q1")).pollIds)
    }
}
