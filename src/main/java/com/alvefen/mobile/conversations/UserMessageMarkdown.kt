/*
 * Renders a user message's text as Markdown.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alvefen.mobile.ConversationEntry
import com.alvefen.mobile.Markdown

@Composable
fun UserMessageMarkdown(entry: ConversationEntry.User) {
    // The bare Modifier adds no layout or styling here.
    Markdown(
        entry.message.text, Modifier
    )
}
