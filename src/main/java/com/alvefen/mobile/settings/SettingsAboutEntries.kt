/*
 * Adds the update-check and about rows to a settings column. Only the about row changes the page
 * state.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvefen.mobile.updates.AppUpdates

@Composable
internal fun ColumnScope.SettingsAboutEntries(
    version: String,
    updates: AppUpdates,
    onCheckForUpdates: () -> Unit,
    page: MutableState<SettingsPage>,
) {
    // The version string is passed as the row's detail, with the unread value from updates next to
    // it. A tap calls onCheckForUpdates directly and leaves the page state as it is.
    SettingsEntry("检查更新", Icons.Outlined.Refresh, version, updates.unread, onCheckForUpdates)
    SettingsDivider()
    SettingsEntry("关于", Icons.Outlined.Info, onClick = {
        page.value = SettingsPage.ABOUT
    })
}
