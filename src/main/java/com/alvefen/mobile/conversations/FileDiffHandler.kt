/*
 * Binds an entry so that a path click reports its reply turn id to onFileDiff.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.ConversationEntry

internal class FileDiffHandler(
    private val onFileDiff: (String, String) -> Unit,
    private val entry: ConversationEntry,
) : (String) -> Unit {
    override fun invoke(path: String) {
        // entry must be a ConversationEntry.Reply; any other subtype makes the cast throw
        // ClassCastException.
        onFileDiff((entry as ConversationEntry.Reply).turn.id, path)
    }
}
