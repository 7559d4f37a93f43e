/*
 * Composable button text that reads stay on this page while creating and continue editing
 * otherwise.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class NewConversationLeaveLabel(private val creating: Boolean) {
    @Composable operator fun invoke(scope: RowScope) { Text(if (creating) "留在此页" else "继续编辑") }
}
