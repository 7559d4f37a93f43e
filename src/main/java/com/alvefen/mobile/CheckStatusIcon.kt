/*
 * Draws the eye glyph for the status-check action, at 38% alpha when that action is disabled.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CheckStatusIcon(
    checkStatusEnabled: Boolean,
    iconTint: Color,
    canCopy: Boolean,
) {
    EyeGlyph(
        color = if (checkStatusEnabled) iconTint else iconTint.copy(alpha = 0.38f),
        modifier = Modifier.offset(x = if (canCopy) (-8).dp else 0.dp),
    )
}
