/*
 * Lays out one composer input line: a Box stacks a placeholder Text and the caller-supplied field
 * at the top-start corner, and the placeholder is present only while the draft string is empty.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

internal class ComposerInputLineContent(
    private val draft: String,
    private val colors: ColorScheme,
    private val typography: Typography
) {
    // Draws a placeholder under the input field while the draft is empty.
    @Composable
    operator fun invoke(field: @Composable () -> Unit) {
        Box(modifier = composerInputLine, contentAlignment = Alignment.TopStart) {
            if (draft.isEmpty()) {
                // Semantics are cleared so that accessibility services skip the placeholder.
                Text(
                    "发消息…",
                    modifier = Modifier.clearAndSetSemantics { },
                    color = colors.onSurfaceVariant,
                    style = typography.bodyLarge
                )
            }
            // The field is emitted last, so it draws above the placeholder.
            field()
        }
    }
}
