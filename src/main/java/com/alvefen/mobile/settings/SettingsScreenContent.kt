/*
 * Draws the settings area for whichever SettingsPage pageState holds, so one MutableState drives
 * all navigation here: a menu row writes a new page into it, and the next recomposition draws that
 * page. The archive page takes over the whole area. Every other page is drawn inside a single
 * weighted, scrolling, padded column. Most page bodies come in from the caller as composable
 * lambdas, so this function only picks which one to show and passes along the back and error
 * callbacks.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.Agent
import com.alvefen.mobile.Notice
import com.alvefen.mobile.connection.HostSettings
import com.alvefen.mobile.updates.AppUpdates

@Composable
internal fun ColumnScope.SettingsScreenContent(
    pageState: MutableState<SettingsPage>,
    goBack: () -> Unit,
    accountDetail: String?,
    subscriptionDetail: String?,
    accountContent: @Composable () -> Unit,
    subscriptionContent: @Composable () -> Unit,
    agentHost: String?,
    online: Boolean,
    settingsReadAt: Long?,
    agents: List<Agent>,
    settings: HostSettings?,
    refreshing: Boolean,
    settingsError: String?,
    deviceContent: @Composable () -> Unit,
    actionError: String?,
    archiveContent: @Composable (() -> Unit) -> Unit,
    dismissError: () -> Unit,
    projectsContent: @Composable (Boolean, () -> Unit) -> Unit,
    stateHolder: SaveableStateHolder,
    startPage: SettingsPage,
    onBack: () -> Unit,
    monitoring: Boolean,
    monitorError: String?,
    onMonitor: (Boolean) -> Unit,
    onNotificationSettings: () -> Unit,
    version: String,
    supportsArchive: Boolean,
    updates: AppUpdates,
    onCheckForUpdates: () -> Unit,
) {
    // The archive page supplies its own layout instead of the scrolling settings column.
    if (pageState.value == SettingsPage.ARCHIVED) {
        // goBack is handed to the archive content so that page can leave by itself, and the return
        // keeps the scrolling column below from being composed too.
        archiveContent(goBack)
        return
    }
    // weight(1f) needs the ColumnScope receiver and lets this column take the space its siblings
    // leave; one remembered scroll state serves every page drawn inside it.
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 15.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(19.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading pageState.value here subscribes to it, so a row's assignment recomposes this
        // block with the new page.
        when (pageState.value) {
            SettingsPage.MENU -> {
                SettingsGroup("个人") {
                    SettingsEntry("账号", Icons.Rounded.Person, accountDetail) { pageState.value = SettingsPage.ACCOUNT }
                    SettingsDivider()
                    // The account and subscription rows show the caller's detail strings as
                    // subtitles, and either may be null.
                    SettingsEntry("订阅", Icons.Rounded.WorkspacePremium, subscriptionDetail) { pageState.value = SettingsPage.SUBSCRIPTION }
                    SettingsDivider()
                    SettingsEntry("回复样式", Icons.Rounded.Description)
                }
                SettingsGroup("应用") {
                    SettingsEntry("设备", Icons.Rounded.Devices, "管理此设备配对的电脑，查看连接状态", onClick = { pageState.value = SettingsPage.DEVICE })
                    SettingsDivider()
                    SettingsEntry("项目", Icons.Rounded.Assignment, "配置启动项目中的配置", onClick = { pageState.value = SettingsPage.PROJECTS })
                    SettingsDivider()
                    // dismissError runs before the switch; it is the same callback that closes the
                    // device page's actionError notice.
                    SettingsEntry("归档", Icons.Rounded.Archive, "查看已经归档的会话", onClick = { dismissError(); pageState.value = SettingsPage.ARCHIVED })
                    // The notice only informs, and the archive row above stays clickable when
                    // supportsArchive is false.
                    if (!supportsArchive) {
                        Notice("当前 Mac Agent 还不支持归档，拉取后才能归档或恢复会话。")
                    }
                    SettingsDivider()
                    SettingsEntry("语音", Icons.Rounded.Mic)
                    SettingsDivider()
                    SettingsEntry("通知和后台消息", Icons.Rounded.Notifications, onClick = { pageState.value = SettingsPage.NOTIFICATIONS })
                }
                SettingsGroup("更多") {
                    // This subtitle reads the current version from updates.installedName, while
                    // the update row and the about page get the version parameter.
                    SettingsEntry("关于 AlveFen", Icons.Rounded.Info, "版本 ${updates.installedName}", onClick = { pageState.value = SettingsPage.ABOUT })
                    SettingsDivider()
                    SettingsEntry("检查更新", Icons.Rounded.Refresh, version, updates.unread, onCheckForUpdates)
                }
            }
            SettingsPage.ACCOUNT -> accountContent()
            SettingsPage.SUBSCRIPTION -> subscriptionContent()
            // The host status values are passed by position, so their order must match
            // AgentSettingsContent's parameters.
            SettingsPage.AGENT -> {
                AgentSettingsContent(
                    agentHost,
                    online,
                    settingsReadAt,
                    agents,
                    settings,
                    refreshing,
                    settingsError,
                )
            }
            SettingsPage.DEVICE -> {
                deviceContent()
                // actionError is shown only on the device page, under its content, and its notice
                // closes through dismissError.
                if (actionError != null) {
                    Notice(actionError, onDismiss = dismissError)
                }
            }
            SettingsPage.PROJECTS,
            SettingsPage.ADD_PROJECT,
            -> {
                // Both pages share one projectsContent call, and the flag is true only on
                // ADD_PROJECT, so that call shows the add flow there and the plain project list on
                // PROJECTS.
                val addingProject = pageState.value == SettingsPage.ADD_PROJECT
                // Leaves the add-project page once a project has been added.
                projectsContent(addingProject) {
                    // The page is read again when the callback runs instead of reusing
                    // addingProject from composition, so a call that arrives after the user has
                    // already left ADD_PROJECT, for example back on PROJECTS, does nothing.
                    if (pageState.value == SettingsPage.ADD_PROJECT) {
                        leavePage(stateHolder, startPage, onBack, pageState, true)
                    }
                }
            }
            SettingsPage.NOTIFICATIONS -> NotificationSettings(monitoring, monitorError, onMonitor, onNotificationSettings)
            SettingsPage.ABOUT -> AboutSettings(version)
            // ARCHIVED has already returned above, so this branch draws nothing and only keeps the
            // when covering every page.
            SettingsPage.ARCHIVED -> Unit
        }
    }
}
