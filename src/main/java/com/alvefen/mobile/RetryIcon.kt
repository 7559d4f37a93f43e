/*
 * Draws the refresh icon for the retry action, dimmed when retry is disabled.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RetryIcon(
    canCopy: Boolean,
    onEdit: (() -> Unit)?,
    retryEnabled: Boolean,
    iconTint: Color,
) {
    Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = "重试发送",
        modifier = Modifier
            .offset(x = if (canCopy || onEdit != null) (-8).dp else 0.dp)
            .size(18.dp),
        tint = if (retryEnabled) iconTint else iconTint.copy(alpha = 0.38f),
    )
}
