/*
 * Models each row a conversation list can show, from user messages and thinking placeholders to
 * approval states and replies, each keyed by a string built from its identity.
 */
package com.alvefen.mobile

sealed interface ConversationEntry {
    val key: String

    data class User(
        val turnId: String,
        val message: TimelineMessage,
        val followUp: Boolean,
        val outgoing: OutgoingMessage? = null,
    ) : ConversationEntry {
        /**
         * The outgoing id wins when present, e.g. outgoing id o1 gives outgoing:o1; otherwise turn
         * t1 and message m1 give user:t1:m1.
         */
        override val key: String =
            outgoing?.let { "outgoing:${it.id}" } ?: "user:$turnId:${message.id}"
    }

    data class PendingThinking(val requestId: String) : ConversationEntry {
        override val key: String = "thinking:$requestId"
    }

    data class ApprovalWait(val reason: String) : ConversationEntry {
        override val key: String = "approval-wait"
    }

    data object PendingApprovals : ConversationEntry {
        override val key: String = "pending"
    }

    data class Reply(val turn: TimelineTurn, val hasApprovals: Boolean) : ConversationEntry {
        override val key: String = "turn:${turn.id}"
    }
}
