/*
 * Shows a name on at most two lines, cutting longer text with an ellipsis.
 */
package com.alvefen.mobile.conversations

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun DraftSelectorNameText(name: String) {
    Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
