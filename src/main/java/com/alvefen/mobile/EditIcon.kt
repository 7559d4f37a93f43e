/*
 * Draws the outlined edit icon at 16 dp in the given tint, with a fixed content description.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EditIcon(
    canCopy: Boolean,
    onRetry: (() -> Unit)?,
    iconTint: Color,
) {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "编辑消息",
        modifier = Modifier
            .offset(x = if (!canCopy && onRetry != null) 8.dp else 0.dp)
            .size(16.dp),
        tint = iconTint,
    )
}
