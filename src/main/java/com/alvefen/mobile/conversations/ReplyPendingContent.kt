/*
 * Composes the given pending content for a reply entry only when that entry has approvals, and
 * nothing otherwise.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.Composable

import com.alvefen.mobile.ConversationEntry

@Composable
internal fun ReplyPendingContent(
    entry: ConversationEntry,
    pendingContent: @Composable () -> Unit,
) {
    // Precondition: entry must be a ConversationEntry.Reply, or the cast throws
    // ClassCastException.
    if ((entry as ConversationEntry.Reply).hasApprovals) {
        pendingContent()
    }
}
