/*
 * Holds the icons of the task view sheet's title row.
 */
package com.alvefen.mobile.conversations

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector

internal object TaskViewSheetIcons {
    val close: ImageVector = Icons.Default.Close
}
