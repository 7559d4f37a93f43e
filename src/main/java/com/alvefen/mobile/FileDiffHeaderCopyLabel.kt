/*
 * Supplies a row-scoped composable that shows the given copy label as plain text.
 */
package com.alvefen.mobile

import androidx.compose.material3.Text

private class FileDiffHeaderCopyLabel(
    private val copyLabel: String
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text(copyLabel)
    }
}
