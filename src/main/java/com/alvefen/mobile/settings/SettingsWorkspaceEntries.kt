/*
 * Adds the workspace rows to a settings column. Each tap writes a new value into the shared page
 * state, so whoever owns that state decides what is shown next. The archive row appears only when
 * the caller enables it.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SettingsWorkspaceEntries(
    page: MutableState<SettingsPage>,
    dismissError: () -> Unit,
    supportsArchive: Boolean,
) {
    SettingsEntry("Agent", TerminalIcon, onClick = {
        page.value = SettingsPage.AGENT
    })
    SettingsDivider()
    SettingsEntry("我的设备", LinkIcon, onClick = {
        page.value = SettingsPage.DEVICE
    })
    SettingsDivider()
    // Before switching to the projects page, the caller's dismissError callback runs. No other row
    // here calls it.
    SettingsEntry("项目", FolderIcon, onClick = {
        dismissError()
        page.value = SettingsPage.PROJECTS
    })
    SettingsDivider()
    // The divider sits inside the condition along with the row. When archiving is off, both are
    // skipped, so the notifications row follows the projects divider directly.
    if (supportsArchive) {
        SettingsEntry("已归档会话", Icons.AutoMirrored.Outlined.List, onClick = {
            page.value = SettingsPage.ARCHIVED
        })
        SettingsDivider()
    }
    SettingsEntry("通知", Icons.Outlined.Notifications, onClick = {
        page.value = SettingsPage.NOTIFICATIONS
    })
}
