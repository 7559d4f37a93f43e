/*
 * Draws the copy glyph in the given tint, with a horizontal offset that depends on which other
 * actions are present.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CopyIcon(
    iconTint: Color,
    onSendNow: (() -> Unit)?,
    onCancel: (() -> Unit)?,
    onRetry: (() -> Unit)?,
    onCheckStatus: (() -> Unit)?,
) {
    CopyGlyph(
        color = iconTint,
        modifier = Modifier.offset(
            x = if (onSendNow == null && (onCancel != null || onRetry != null || onCheckStatus != null)) 8.dp else 0.dp,
        ),
    )
}
