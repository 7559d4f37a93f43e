/*
 * Reusable selector returning a ConversationEntry's key, typed as a plain (ConversationEntry) ->
 * Any function.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.ConversationEntry

internal val conversationEntryKey: (ConversationEntry) -> Any = ConversationEntry::key
