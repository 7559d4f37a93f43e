/*
 * Renders the later label as plain Text inside a row scope.
 */
package com.alvefen.mobile.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UpdateDialogLaterButton() {
    Text("稍后")
}
