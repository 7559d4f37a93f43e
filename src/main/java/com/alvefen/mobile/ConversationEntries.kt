/*
 * Merges a session's turns with locally held outgoing messages into the ordered rows the
 * conversation shows, and reads summary data back from such row lists. A local send is placed in
 * the turn it was delivered to, before the first turn with a newer user message, or at the end.
 * Approval rows and at most one Thinking row are added after the turns.
 */
package com.alvefen.mobile

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Walks the entries from last to first and marks each dated entry whose local date differs from
// the previous dated entry, keyed by the entry key.
fun List<ConversationEntry>.conversationDateMarkers(zone: ZoneId): Map<String, Long> = buildMap {
    // Entries without a timestamp leave previousDate unchanged. For example, dated entries Mon,
    // Mon, Tue in reversed order mark the first Mon and the Tue.
    var previousDate: LocalDate? = null
    for (entry in asReversed()) {
        val timestampMs = when (entry) {
            is ConversationEntry.User -> entry.message.timestampMs
            is ConversationEntry.Reply -> entry.turn.messages.mapNotNull { it.timestampMs }.minOrNull()
            else -> null
        }
        if (timestampMs != null) {
            val date = Instant.ofEpochMilli(timestampMs).atZone(zone).toLocalDate()
            if (date != previousDate) {
                put(entry.key, timestampMs)
            }
            previousDate = date
        }
    }
}

fun List<ConversationEntry>.latestConversationContent(): LatestConversationContent {
    // Replies holding only process or file data have no messages and are passed over.
    val reply = firstOrNull { it is ConversationEntry.Reply && it.turn.messages.isNotEmpty() } as? ConversationEntry.Reply
    val messages = reply?.turn?.messages.orEmpty()
    // The first key is that of the first entry of any kind. The texts and attachment ids come from
    // the reply's messages in order and are empty when no such reply exists.
    return LatestConversationContent(
        firstOrNull()?.key,
        reply?.key,
        messages.map { it.text },
        messages.flatMap { message -> message.attachments.map { it.id } },
    )
}

fun Session.conversationEntries(
    outgoing: OutgoingMessages = OutgoingMessages(),
    showPendingThinking: Boolean = false,
): List<ConversationEntry> {
    val turns = displayTurns()
    // If two local messages share a server key, the later one wins.
    val localByServerKey = outgoing.messages
        .mapNotNull { message -> message.serverKey?.let { it to message } }
        .toMap()
    // This reads the raw timeline, not displayTurns.
    val openTimelineTurn = timeline
        ?.lastOrNull()
        ?.takeIf {
            it.messages.isEmpty() &&
                (it.status == TurnStatus.RUNNING || it.status == TurnStatus.AWAITING)
        }
    // Messages the server already knows by key are skipped, except a sent one that belongs to the
    // still-empty running or awaiting last turn.
    val localMessages = outgoing.messages.filterNot { local ->
        local.serverKey != null &&
            (openTimelineTurn == null ||
                local.status != DeliveryStatus.SENT ||
                local.turnId != openTimelineTurn.id)
    }

    // Sent messages are grouped under the turn they were delivered to; all others under null.
    val deliveredToTurn = localMessages.groupBy { local ->
        when {
            local.status != DeliveryStatus.SENT -> null
            // A turn id that is not among the displayed turns gives null, so the message falls
            // through to unresolved placement.
            local.turnId != null -> turns.firstOrNull { it.id == local.turnId }?.id
            // Attaches only when there is exactly one turn and it has no user message yet.
            local.startsConversation ->
                turns.singleOrNull()
                    ?.takeIf { turn -> turn.messages.none { it.role == "user" } }
                    ?.id
            else -> null
        }
    }

    // Unplaced messages awaiting confirmation go before the first turn whose user message is newer.
    val unresolvedLocal = deliveredToTurn[null].orEmpty().groupBy { local ->
        if (local.awaitingDeliveryConfirmation) {
            // Example: a local send at 1000 with turn user times of 900 and 1500 goes before the
            // second turn. Turns without a user message never match. With no newer turn the key is
            // null, and the message is appended after all turns.
            turns.firstOrNull { turn ->
                turn.messages.firstOrNull { it.role == "user" }
                    ?.timestampMs
                    ?.let { createdAt -> createdAt > local.timestampMs } == true
            }?.id
        } else {
            null
        }
    }

    val pendingThinking = if (showPendingThinking) pendingThinkingRequest(outgoing, turns) else null
    // When approvals exist, this turn gets an active Reply row even if it is empty. If there is no
    // such turn, a standalone PendingApprovals row is added instead.
    val waitingRunningTurn =
        if (approvals.isNotEmpty())
            (turns.lastOrNull { it.status == TurnStatus.RUNNING }
                ?: turns.lastOrNull()?.takeIf { it.status == TurnStatus.UNKNOWN })
        else
            null

    return buildList {
        turns.forEach { turn ->
            addAll(unresolvedLocal[turn.id].orEmpty().map { it.localUserEntry() })

            val replyMessages = mutableListOf<TimelineMessage>()
            turn.messages.forEachIndexed { index, message ->
                if (message.role == "user") {
                    // A user row the server knows by key keeps the local send time and outgoing state.
                    var entry = ConversationEntry.User(turn.id, message, followUp = index > 0)
                    localByServerKey[entry.key]?.let { local ->
                        entry = entry.copy(
                            message = message.copy(timestampMs = local.timestampMs),
                            outgoing = local,
                        )
                    }
                    add(entry)
                } else {
                    replyMessages += message
                }
            }

            // Delivered local rows follow the server's user rows and count as follow-ups unless
            // the first one lands in a turn with no user message.
            deliveredToTurn[turn.id]?.forEachIndexed { index, local ->
                add(local.localUserEntry(turn.id, followUp = index > 0 || turn.messages.any { it.role == "user" }))
            }

            val active = turn.id == waitingRunningTurn?.id
            if (replyMessages.isNotEmpty() || turn.hasProcess || turn.hasFiles || active) {
                // The Reply row carries the turn with its user messages removed.
                add(ConversationEntry.Reply(turn.copy(messages = replyMessages), active))
            }
        }

        if (approvals.isNotEmpty() && waitingRunningTurn == null) add(ConversationEntry.PendingApprovals)
        // The wait reason appears only while waiting with no approvals listed.
        if (status == Status.WAITING && approvals.isEmpty() && approvalWaitReason != null) {
            add(ConversationEntry.ApprovalWait(approvalWaitReason))
        }

        addAll(unresolvedLocal[null].orEmpty().map { it.localUserEntry() })

        pendingThinking?.let { request ->
            // Thinking goes right after its request's user row unless that turn already has a reply.
            val requestEntryIndex = indexOfFirst { entry ->
                entry is ConversationEntry.User && entry.outgoing?.requestId == request.requestId
            }
            // A missing request row gives index -1, so getOrNull returns null and nothing is
            // inserted.
            val requestEntry = getOrNull(requestEntryIndex) as? ConversationEntry.User
            val hasRequestResult = requestEntry?.let { originalEntry ->
                any { entry -> entry is ConversationEntry.Reply && entry.turn.id == originalEntry.turnId }
            } == true
            if (requestEntry != null && !hasRequestResult) {
                add(requestEntryIndex + 1, ConversationEntry.PendingThinking(request.requestId))
            }
        }
    }
}

private fun Session.pendingThinkingRequest(
    outgoing: OutgoingMessages,
    turns: List<TimelineTurn>,
): OutgoingMessage? {
    // No synthetic Thinking while an approval gate is pending.
    if (status == Status.WAITING || approvals.isNotEmpty()) return null

    // With no running reply, the first message flagged for Thinking is chosen, whatever its
    // delivery status.
    if (!runningReply) return outgoing.messages.firstOrNull { it.showPendingThinking }

    if (timeline != null) {
        val lastTurn = turns.lastOrNull()
        // When there are no turns or the last turn yields no progress, a sent message still
        // waiting on the server is chosen. It either awaits a snapshot for a known turn, or starts
        // the conversation before any turn or server key exists.
        if (lastTurn?.replyProgress(false) == null) {
            return outgoing.messages.firstOrNull { local ->
                local.status == DeliveryStatus.SENT &&
                    (local.awaitingSnapshot && local.turnId != null ||
                        local.startsConversation && turns.isEmpty() && local.serverKey == null)
            }
        }
    }
    return null
}

/**
 * A zero or negative send time becomes a null timestamp on the row.
 */
private fun OutgoingMessage.localUserEntry(turnId: String = "outgoing", followUp: Boolean = false) =
    ConversationEntry.User(
        turnId = turnId,
        message = TimelineMessage(
            id,
            "user",
            text,
            null,
            timestampMs.takeIf { it > 0L },
            attachments = attachments,
        ),
        followUp = followUp,
        outgoing = this,
    )
