/*
 * Shows the given text in default style, callable only inside row content lambdas.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TextButtonLabel(text: String) {
    Text(text)
}
