/*
 * Keeps an immutable snapshot of outgoing chat messages together with an order of server queue ids
 * to poll. Every transition (put, remove, cancellation, leaving, connection loss, observing a
 * session) returns a new copy and rebuilds that order through nextPollOrder, so polling only ever
 * holds queueIds of the current messages. observe is the reconciliation step: it applies queue
 * receipts, matches local sends to user entries to confirm them, trims old confirmed sends, and
 * merges the server queue into the list. pollIds and pollIdsFor read the resulting order, capped
 * at 12 ids.
 */
package com.alvefen.mobile

data class OutgoingMessages(
    val messages: List<OutgoingMessage> = emptyList(),
    private val polling: List<String> = emptyList(),
) {
    /**
     * The front of the poll order; when observe is called with these ids as requestedIds they move
     * to the back, so repeated calls cycle through all queued ids 12 at a time.
     */
    val pollIds: List<String> get() = polling.take(12)

    fun pollIdsFor(room: String): List<String> {
        val eligible = messages
            .filter { it.canQueryReceipt(room) }
            .mapNotNull { it.queueId }
            .toSet()
        // Keeps the poll order but drops ids of messages that cannot query receipts in this room;
        // e.g. polling [a,b,c] with only b and c eligible gives [b,c].
        return polling.filter(eligible::contains).take(12)
    }

    fun awaitingSendEvidence(requestId: String): Boolean =
        messages.any { it.requestId == requestId && it.status == DeliveryStatus.SENDING }

    val pendingSubmission: OutgoingMessage?
        get() = messages.lastOrNull { it.pendingReplyConfirmation }

    val blockingResume: OutgoingMessage?
        get() = messages.lastOrNull { it.blocksSendForResume }

    fun applySendResult(result: OutgoingMessage): OutgoingMessages {
        // A result whose id and requestId no longer both match is dropped, so a late result for a
        // replaced or removed message changes nothing.
        val current = messages.find { it.id == result.id && it.requestId == result.requestId }
            ?: return this
        // Once observe has confirmed the message (serverKey) or the server queue has admitted it,
        // that state is kept instead of the send result.
        if (current.serverKey != null || current.queueAdmitted) return this
        return put(result)
    }

    fun put(message: OutgoingMessage): OutgoingMessages {
        val existing = messages.any { it.id == message.id }
        // Replacement keeps the message's position and new messages go to the end, which matters
        // for the lastOrNull lookups and the 60-send limit in observe.
        val updated = if (existing) messages.map { if (it.id == message.id) message else it } else messages + message
        return copy(messages = updated, polling = nextPollOrder(updated))
    }

    fun remove(id: String): OutgoingMessages {
        val updated = messages.filterNot { it.id == id }
        return copy(messages = updated, polling = nextPollOrder(updated))
    }

    fun cancelConfirmed(ids: Set<String>): OutgoingMessages {
        val updated = messages.map {
            // ids may hold queue ids or request ids; clearing queueId also removes the message
            // from the poll order rebuilt below.
            if (ids.contains(it.queueId) || ids.contains(it.requestId)) {
                it.copy(
                    status = DeliveryStatus.CANCELLED,
                    queueId = null,
                    canCancelQueue = false,
                    awaitingSnapshot = false,
                    error = null,
                    sendNowUnconfirmed = false,
                )
            } else {
                it
            }
        }
        return copy(messages = updated, polling = nextPollOrder(updated))
    }

    fun onLeave(): OutgoingMessages {
        // Only messages whose outcome is still open survive leaving.
        val updated = messages.filter { message ->
            message.status == DeliveryStatus.SENDING ||
            message.uploading ||
            message.retryAttachmentSend ||
            (message.awaitingDeliveryConfirmation && message.serverKey == null) ||
            (message.expectsSendReceipt && message.serverKey == null) ||
            message.sendNowUnconfirmed ||
            message.awaitingQueuedModeResult ||
            (message.canRestoreDraft && (message.tracksQueuedMode || message.choice.isExplicit))
        }
        return copy(messages = updated, polling = nextPollOrder(updated))
    }

    fun afterConnectionLoss(): OutgoingMessages {
        val updated = messages.map {
            // An in-flight send has an unknown outcome after the drop: messages expecting a send
            // receipt become RESUME_UNKNOWN, others UNCONFIRMED, and an upload becomes
            // UPLOAD_WAITING.
            when (it.status) {
                DeliveryStatus.SENDING,
                DeliveryStatus.RESUMING -> it.copy(
                    status = if (it.expectsSendReceipt) {
                        DeliveryStatus.RESUME_UNKNOWN
                    } else {
                        DeliveryStatus.UNCONFIRMED
                    }
                )
                DeliveryStatus.UPLOADING -> it.copy(status = DeliveryStatus.UPLOAD_WAITING)
                else -> it
            }
        }
        return copy(messages = updated, polling = nextPollOrder(updated))
    }

    fun observe(
        session: Session,
        requestedIds: List<String>,
        room: String? = null,
    ): OutgoingMessages {
        val controls = session.controls
        val users = session.conversationEntries().filterIsInstance<ConversationEntry.User>()
        // Only receipts for requested ids are applied; a message whose queueId has no receipt gets
        // null.
        val receipts = session.queueReceipts.filter { it.id in requestedIds }.associateBy { it.id }
        val withReceipts = messages.map { message ->
            val receipt = receipts[message.queueId]
            // True only when a receipt exists and some user entry already matches the message;
            // passed to applyReceipt as exactHistory.
            val exactHistory = receipt?.let {
                users.any { message.matchesUser(it.message) }
            } ?: false
            message.applyReceipt(
                receipt = receipt,
                sameRoom = message.canQueryReceipt(room),
                exactHistory = exactHistory
            )
        }
        // Each user entry can confirm at most one outgoing message.
        val usedServerKeys = withReceipts.mapNotNull { it.serverKey }.toMutableSet()
        // Maps outgoing id to the user entry key that confirms it. usedServerKeys starts with keys
        // already claimed, so an entry confirming one message is never given to another.
        val serverKeys = mutableMapOf<String, String>()
        withReceipts.forEach { outgoing ->
            if (outgoing.serverKey == null &&
                outgoing.status !in setOf(DeliveryStatus.FAILED, DeliveryStatus.CANCELLED) &&
                !outgoing.uploading
            ) {
                // Messages claim entries in list order, so when two match the same entry the
                // earlier one gets it; equal attachment id sets are a second route for
                // receipt-queryable messages that carry attachments and expect no send receipt.
                users.firstOrNull {
                    it.key !in usedServerKeys &&
                        (
                            outgoing.matchesUser(it.message) ||
                            (
                                outgoing.canQueryReceipt(room) &&
                                !outgoing.expectsSendReceipt &&
                                outgoing.attachments.isNotEmpty() &&
                                it.message.attachments.map { attachment -> attachment.id }.toSet() ==
                                    outgoing.attachments.map { attachment -> attachment.id }.toSet()
                            )
                        )
                }?.key?.let { key ->
                    usedServerKeys.add(key)
                    serverKeys[outgoing.id] = key
                }
            }
        }
        // Text-only fallback: a send is matched only to a single free user entry that no other send claims.
        val previousSendMatches = withReceipts.filter { message ->
            message.canQueryReceipt(room) &&
                !message.expectsSendReceipt &&
                message.serverKey == null &&
                message.id !in serverKeys &&
                message.messageId == null &&
                (controls == null || !message.queueAdmitted) &&
                (
                    message.status == DeliveryStatus.SENT ||
                    (
                        session.capabilities.legacyQueuedMatch &&
                        message.status == DeliveryStatus.QUEUED &&
                        (controls == null || !controls.canQueue && message.queueId == null)
                    )
                )
        }.associateWith { message ->
            users.filter {
                // singleOrNull yields null when zero or several entries match, so text that
                // appears in two free entries confirms nothing.
                it.key !in usedServerKeys &&
                    it.key !in message.priorUserKeys &&
                    it.message.clientId == null &&
                    (message.turnId == null || session.timeline == null || it.turnId == message.turnId) &&
                    message.attachments.isEmpty() &&
                    it.message.text.trim() == message.text
            }.singleOrNull()?.key
        }
        // Counts how many sends chose each entry; e.g. two sends of "ok" both pointing at entry k
        // give a count of 2 and neither is confirmed.
        val matchCounts = previousSendMatches.values.filterNotNull().groupingBy { it }.eachCount()
        previousSendMatches.forEach { (message, serverKey) ->
            if (serverKey != null && matchCounts[serverKey] == 1) {
                serverKeys[message.id] = serverKey
            }
        }
        val usersByKey = users.associateBy { it.key }
        val updated = withReceipts.map { message ->
            val serverKey = serverKeys[message.id] ?: return@map message
            // getValue cannot fail here because every key in serverKeys came from users.
            message.copy(
                status = DeliveryStatus.SENT,
                queueId = null,
                turnId = if (session.timeline == null) message.turnId else usersByKey.getValue(serverKey).turnId,
                serverKey = serverKey,
                error = null,
                sendNowUnconfirmed = false,
            )
        }
        // Keep only the latest 60 confirmed sends.
        val persistentSent = updated
            .filter { it.serverKey != null }
            .takeLast(60)
            .map { it.id }
            .toSet()
        // Unconfirmed messages are all kept; among confirmed ones only the last 60 by list
        // position survive, e.g. 65 confirmed drops the first 5.
        val withoutOldSent = updated.filter { it.serverKey == null || it.id in persistentSent }
        val snapshotSettled = withoutOldSent.map { message ->
            if (message.awaitingSnapshot && !message.waitingForReplyDetails(session)) {
                message.copy(awaitingSnapshot = false)
            } else {
                message
            }
        }

        // Without queue controls or a queue, reconciliation stops here and requestedIds are
        // rotated to the back of the poll order.
        val queue = controls?.queue ?: return copy(
            messages = snapshotSettled,
            polling = nextPollOrder(snapshotSettled, requestedIds),
        )
        // Queue items already represented by a user entry or a local send are not shown again.
        val persistedIds = users.mapNotNullTo(mutableSetOf()) { it.message.clientId }
        // Uses withReceipts, so statuses from before this call's matching count, plus
        // resume-blocking mode sends from the settled list.
        persistedIds += withReceipts
            .filter { it.status == DeliveryStatus.SENT || (it.tracksQueuedMode && it.canRestoreDraft) }
            .map { it.requestId }
        persistedIds += snapshotSettled.filter { it.modeSend && it.blocksSendForResume }.map { it.requestId }
        val otherRoomMessages = snapshotSettled.filter { !it.canQueryReceipt(room) }
        val otherRoomIds = otherRoomMessages.mapTo(mutableSetOf()) {
            it.queueId ?: it.requestId
        }
        // Items whose id belongs to a message that cannot query receipts in this room are also
        // excluded, so that message stays in its local form.
        val serverQueue = queue.filter {
            it.id !in persistedIds && it.id !in otherRoomIds
        }
        val visibleIds = serverQueue.mapTo(mutableSetOf()) { it.id }
        // Local messages whose queue item is still visible are dropped here and rebuilt from the
        // item below; of the rest, queue-admitted, receipt-queryable, unconfirmed QUEUED or
        // LEFT_QUEUE messages not awaiting a queued-mode result are dropped once they vanish from
        // the queue.
        val inactiveQueueMarks = snapshotSettled.filter {
            it.requestId !in visibleIds &&
                it.queueId !in visibleIds &&
                (!it.canQueryReceipt(room) || !it.queueAdmitted ||
                    it.awaitingQueuedModeResult ||
                    it.serverKey != null ||
                    it.status !in setOf(DeliveryStatus.QUEUED, DeliveryStatus.LEFT_QUEUE))
        }
        val markedInactiveQueueMode = inactiveQueueMarks.map { message ->
            // A queued message that is no longer in the server queue has left it.
            if ((message.awaitingQueuedModeResult || !message.canQueryReceipt(room)) &&
                message.status == DeliveryStatus.QUEUED
            ) {
                message.copy(status = DeliveryStatus.LEFT_QUEUE, canCancelQueue = false)
            } else {
                message
            }
        }
        // Lazy, so session.userMessageKeys is read only if some queue item has no local message.
        val existingUserKeys by lazy(session::userMessageKeys)
        // Local messages are found by queueId, or by requestId while no queue id is known.
        val localByQueue = snapshotSettled.associateBy { it.queueId ?: it.requestId }
        val queueMessages = serverQueue.map { item ->
            val current = localByQueue[item.id] ?: OutgoingMessage(
                item.id,
                item.id,
                item.text,
                0,
                ModelChoice(null, null),
                existingUserKeys
            )
            // An item without attachments keeps the local ones instead of clearing them.
            val visibleAttachments = item.attachments.ifEmpty { current.attachments }
            current.copy(
                text = item.text,
                status = if (item.sendNowPending) DeliveryStatus.UNCONFIRMED else DeliveryStatus.QUEUED,
                queueId = item.id,
                canCancelQueue = item.canCancel,
                queueAdmitted = true,
                serverKey = null,
                error = null,
                sendNowUnconfirmed = item.sendNowPending,
                attachments = visibleAttachments,
                attachmentsUnavailable = item.attachmentsUnavailable
            )
        }
        // Kept local messages come first and server queue items follow in queue order.
        val visible = markedInactiveQueueMode + queueMessages
        return copy(messages = visible, polling = nextPollOrder(visible, requestedIds))
    }

    private fun nextPollOrder(
        updated: List<OutgoingMessage>,
        rotated: List<String> = emptyList(),
    ): List<String> {
        val active = updated.mapNotNull { it.queueId }.toSet()
        // Removes the requested ids and re-appends them, appends new queue ids, then drops ids
        // with no message; e.g. polling [a,b,c], rotated [a], active {a,b,c,d} gives [b,c,a,d].
        return (polling - rotated.toSet() + rotated + active)
            .distinct()
            .filter { it in active }
    }
}
