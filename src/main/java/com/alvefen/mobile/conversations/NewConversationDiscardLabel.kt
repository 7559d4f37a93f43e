/*
 * Composable text for the discard button: leave while a conversation is being created, otherwise
 * discard draft.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class NewConversationDiscardLabel(private val creating: Boolean) {
    @Composable operator fun invoke(scope: RowScope) { Text(if (creating) "离开" else "放弃草稿") }
}
