/*
 * Composable label for an approval button in a Row, showing one of two fixed texts chosen by
 * questionMode.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ApprovalButtonLabel(questionMode: Boolean) {
    Text(if (questionMode) "提交回答" else "同意")
}
