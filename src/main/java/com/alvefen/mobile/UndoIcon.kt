/*
 * Draws the undo glyph for the cancel action, dimmed to 38% alpha when cancelling is disabled.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun UndoIcon(
    cancelEnabled: Boolean,
    iconTint: Color,
    canCopy: Boolean,
    onSendNow: (() -> Unit)?,
) {
    UndoGlyph(
        color = if (cancelEnabled) iconTint else iconTint.copy(alpha = 0.38f),
        modifier = Modifier.offset(x = if (canCopy && onSendNow == null) (-8).dp else 0.dp),
    )
}
