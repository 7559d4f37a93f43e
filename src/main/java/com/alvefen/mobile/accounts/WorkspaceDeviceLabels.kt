package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds one composable lambda created once per process, so callers reuse the same instance.
 */
internal object WorkspaceDeviceLabels {

    /**
     * The RowScope receiver lets this fill a row-content slot, showing one fixed label.
     */
    internal val switchComputerLabel: @Composable RowScope.() -> Unit = {
        Text("切换电脑")
    }
}
