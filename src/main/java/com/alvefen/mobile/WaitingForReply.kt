/*
 * Judges whether a sent message still awaits its reply by matching its turn in the session
 * timeline, and builds keys for the user messages of displayed turns.
 */
package com.alvefen.mobile

internal fun OutgoingMessage.waitingForReplyDetails(session: Session): Boolean {
    val timeline = session.timeline ?: return false
    if (status != DeliveryStatus.SENT || session.status == Status.READONLY) return false
    if (turnId != null && session.controls == null && session.interruptibleTurnId == turnId) return false
    val turn = timeline.firstOrNull { it.id == turnId }
    return when {
        turn != null -> {
            if (turn.status != TurnStatus.RUNNING && turn.status != TurnStatus.AWAITING) false else {
                // Still waiting unless the running reply belongs to this turn.
                !session.runningReply || (
                    session.controls == null &&
                        session.interruptibleTurnId != null &&
                        session.interruptibleTurnId != turnId
                )
            }
        }
        // A message with a server key but no matching turn is not waiting; without a server key,
        // any turn or message id keeps it waiting.
        serverKey != null -> false
        turnId != null || messageId != null -> true
        startsConversation && timeline.isEmpty() -> !session.runningReply
        else -> false
    }
}

/**
 * Keys take the form user:turnId:messageId, so turn t1 with message m2 gives user:t1:m2;
 * duplicates collapse in the set.
 */
fun Session.userMessageKeys(): Set<String> = displayTurns().flatMap { turn ->
    turn.messages.filter { it.role == "user" }.map { "user:${turn.id}:${it.id}" }
}.toSet()
