/*
 * Builds the settings area as one full-screen composable with its own page stack, plus small row,
 * card, divider and toolbar pieces that the page content uses. SettingsScreen keeps the current
 * SettingsPage in saveable state, draws a toolbar above a scrolling body, and moves between pages
 * only by writing that state. Each page's remembered UI state lives in a saveable state holder
 * under the page name and is dropped when the user leaves that page. All data, callbacks and the
 * bodies of the subscription, device, account, project and archive pages come in as parameters, so
 * the screen holds no data of its own beyond the page.
 */
package com.alvefen.mobile.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvefen.mobile.Agent
import com.alvefen.mobile.ArchiveProvider
import com.alvefen.mobile.Logo
import com.alvefen.mobile.Notice
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted
import com.alvefen.mobile.paper
import com.alvefen.mobile.connection.HostSettings
import com.alvefen.mobile.updates.AppUpdates

/**
 * Public aliases of the shared palette used by every piece in this file, so changing them restyles
 * the whole settings area at once.
 */
val SettingsBackground = paper
val SettingsSecondary = muted
val SettingsInk = ink

/**
 * Corner shape for every SettingsGroup card.
 */
private val SettingsCardShape = RoundedCornerShape(17.dp)

/**
 * Draws a 33 dp rounded square filled with color, with the icon centred at 18 dp; the icon tint is
 * always accentInk, whatever background color is passed.
 */
@Composable
fun SettingsBadge(icon: ImageVector, color: Color = accentTint) {
    Box(
        modifier = Modifier
            .size(33.dp)
            .background(color, RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center
    ) {
        // No content description, so screen readers rely on the row label beside the badge.
        Icon(icon, null, tint = accentInk, modifier = Modifier.size(18.dp))
    }
}

/**
 * One row inside a group card. When onClick is non-null the whole row gets the button role and a
 * trailing arrow; when null the row is static. Label and detail both take weight 1f, so with a
 * detail they split the free width evenly and without one the label takes all of it. Calls such as
 * SettingsEntry("...", icon) { ... } pass the trailing lambda as onClick.
 */
@Composable
fun SettingsEntry(label: String, icon: ImageVector? = null, detail: String? = null, updateAvailable: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick == null) Modifier else Modifier.clickable(role = Role.Button, onClick = onClick))
            .heightIn(min = 48.dp)
            .padding(horizontal = 13.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) SettingsBadge(icon)
        Text(label, modifier = Modifier.weight(1f), fontSize = 16.sp, color = SettingsInk)
        // 有新版本时显示的小红点
        if (updateAvailable) Box(
            modifier = Modifier.size(8.dp).background(Color(0xFFD93939), CircleShape).semantics {
                contentDescription = "有新版本"
            }
        )
        if (detail != null) Text(detail, modifier = Modifier.weight(1f), color = SettingsSecondary, fontSize = 14.sp, textAlign = TextAlign.End)
        if (onClick != null) Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = SettingsSecondary, modifier = Modifier.size(18.dp))
    }
}

/**
 * Puts an optional caption above a white card with a 1 dp border and no elevation. Children go
 * straight into a plain Column with no spacing, so callers place SettingsDivider between rows
 * themselves; a null title leaves out the caption and its padding.
 */
@Composable
fun SettingsGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column {
        if (title != null) Text(title, modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 8.dp), fontSize = 13.sp, lineHeight = 19.sp, color = SettingsSecondary)
        Surface(modifier = Modifier.fillMaxWidth(), shape = SettingsCardShape, color = Color.White, contentColor = SettingsInk, tonalElevation = 0.dp, shadowElevation = 0.dp, border = BorderStroke(1.dp, line)) {
            Column(content = content)
        }
    }
}

@Composable
fun SettingsDivider() {
    // Inset 14 dp on each side so the divider stops short of the card border.
    HorizontalDivider(modifier = Modifier.padding(horizontal = 14.dp), thickness = 1.dp, color = line)
}

/**
 * Read-only label and value row. The label has weight 1f and the value area 2f, so the value gets
 * two thirds of the free width: with 300 dp free the label gets 100 dp and the value 200 dp. A
 * statusColor both draws a 5 dp dot before the value and colours the value text; null gives the
 * secondary colour and no dot.
 */
@Composable
fun SettingsValue(label: String, value: String, statusColor: Color? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 16.sp, color = SettingsInk)
        Row(
            modifier = Modifier.weight(2f),
            horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (statusColor != null) Box(Modifier.size(5.dp).background(statusColor, CircleShape))
            Text(value, color = statusColor ?: SettingsSecondary, fontSize = 14.sp, textAlign = TextAlign.End)
        }
    }
}

/**
 * The title is centred over the full width while the back button and actions are overlaid at the
 * start and end edges. titlePadding reserves space on both sides, 66 dp by default, so a long
 * title wraps before it reaches the buttons; wider actions need a larger value.
 */
@Composable
fun SettingsToolbar(title: String, onBack: () -> Unit, titlePadding: Dp = 66.dp, actions: @Composable () -> Unit = {}) {
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp), contentAlignment = Alignment.Center) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = titlePadding, vertical = 8.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = SettingsInk,
            textAlign = TextAlign.Center
        )
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp)) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = SettingsInk)
        }
        // The actions slot is empty by default, leaving only the back button.
        Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp), contentAlignment = Alignment.TopStart) { actions() }
    }
}

/**
 * The whole row is toggleable, so a tap anywhere calls onMonitor with the flipped value. The
 * notice, when non-null, appears below the card.
 */
@Composable
internal fun NotificationSettings(monitoring: Boolean, monitorNotice: String?, onMonitor: (Boolean) -> Unit, onNotificationSettings: () -> Unit) {
    SettingsGroup {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(value = monitoring, role = Role.Switch, onValueChange = onMonitor)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("锁屏提醒", fontSize = 16.sp)
                Text("会话需要确认或完成时显示系统通知。", fontSize = 13.sp, color = SettingsSecondary, lineHeight = 18.sp)
            }
            // A null onCheckedChange makes the switch display-only, so the row's toggleable is the
            // single click handler and screen readers see one switch.
            Switch(checked = monitoring, onCheckedChange = null)
        }
        SettingsDivider()
        SettingsEntry(label = "系统通知设置", onClick = onNotificationSettings)
    }
    if (monitorNotice != null) Notice(monitorNotice)
}

/**
 * A null version hides both the divider and the version row, leaving only the logo block.
 */
@Composable
internal fun AboutSettings(version: String?) {
    SettingsGroup {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Logo(size = 60)
            Text("AlveFen", fontSize = 21.sp, fontWeight = FontWeight.Medium)
            Text("在手机上接续 Codex 和 Claude Code 的会话。", fontSize = 14.sp, color = SettingsSecondary, textAlign = TextAlign.Center)
        }
        if (version != null) {
            SettingsDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("版本", color = SettingsInk, style = MaterialTheme.typography.labelLarge)
                Text(version, color = SettingsSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Hosts every settings page. dismissError runs before moving to the projects and add-project
 * pages, working disables the add-project button, and actionError is shown below
 * whatever page is current. The agent parameters feed the agent status page and its read trigger.
 */
@Composable
internal fun SettingsScreen(
    updates: AppUpdates,
    onCheckForUpdates: () -> Unit,
    startPage: SettingsPage,
    agentHost: String?,
    online: Boolean,
    settingsReadAt: Long?,
    agents: List<Agent>,
    settings: HostSettings?,
    readingSettings: Boolean,
    settingsError: String?,
    onReadAgent: () -> Unit,
    accountDetail: String,
    accountContent: @Composable () -> Unit,
    subscriptionDetail: String?,
    subscriptionContent: @Composable () -> Unit,
    deviceContent: @Composable () -> Unit,
    archiveContent: @Composable (() -> Unit) -> Unit,
    projectsEditable: Boolean,
    projectsContent: @Composable (Boolean, () -> Unit) -> Unit,
    monitoring: Boolean,
    monitorNotice: String?,
    onMonitor: (Boolean) -> Unit,
    onNotificationSettings: () -> Unit,
    working: Boolean,
    actionError: String?,
    dismissError: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the page across configuration changes; its initializer runs once, so
    // a later change to startPage does not move the user.
    val pageState = rememberSaveable { mutableStateOf(startPage) }
    var page by pageState
    // Entering the agent page reads its status fresh.
    LaunchedEffect(page, agentHost, online) {
        // Keyed on host and connection too, so the read also reruns when the host changes or the
        // connection returns while the agent page is open; without a host or while offline nothing
        // is read.
        if (page == SettingsPage.AGENT && agentHost != null && online) onReadAgent()
    }
    // Keyed by page.name; each page's scroll position and saveable values are stored under that
    // key.
    val settingsHolder = rememberSaveableStateHolder()
    val installedName = updates.installedName
    // Recomputed on every recomposition from the given agents; when no provider supports them, the
    // archive entry is hidden from the menu.
    val hasArchive = ArchiveProvider.entries.any { it.isSupported(agents) }
    val goBack = { leavePage(settingsHolder, startPage, onBack, pageState) }
    // System back walks the page stack through leavePage instead of leaving at once; onBack is
    // called only when no previous page is returned.
    BackHandler(onBack = goBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SettingsBackground)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // The archived page gets no toolbar here; archiveContent receives goBack so it can offer
        // its own way back.
        if (page != SettingsPage.ARCHIVED) {
            SettingsToolbar(page.title, onBack = goBack) {
                if (page == SettingsPage.PROJECTS) {
                    // Only the projects page has a toolbar action, enabled while projects are
                    // editable and no action is running.
                    IconButton(
                        onClick = {
                            dismissError()
                            page = SettingsPage.ADD_PROJECT
                        },
                        enabled = projectsEditable && !working
                    ) { Icon(Icons.Outlined.Add, contentDescription = "添加项目", tint = SettingsInk) }
                }
            }
        }
        // Everything in the body, including its scroll state, is saved under the current page's
        // key.
        settingsHolder.SaveableStateProvider(page.name) {
        Column(
            modifier = Modifier.weight(1f).then(if (page == SettingsPage.ARCHIVED) Modifier else Modifier.verticalScroll(rememberScrollState())).padding(horizontal = 18.dp).padding(top = 6.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            content = {
                when (page) {
                    SettingsPage.MENU -> {
                        // The entry rows write pageState; only the projects row calls dismissError
                        // first, so an error shown on the menu stays visible on the other pages.
                        SettingsGroup(title = "账户") {
                            SettingsAccountEntries(accountDetail, pageState, subscriptionDetail.orEmpty())
                        }
                        SettingsGroup(title = "应用") {
                            SettingsWorkspaceEntries(pageState, dismissError, hasArchive)
                        }
                        SettingsGroup {
                            SettingsAboutEntries(installedName.trim().removePrefix("v"), updates, onCheckForUpdates, pageState)
                        }
                    }
                    // subscriptionDetail becomes the card caption; null shows the card without
                    // one.
                    SettingsPage.SUBSCRIPTION -> SettingsGroup(title = subscriptionDetail) {
                        subscriptionContent()
                    }
                    SettingsPage.DEVICE -> SettingsGroup(title = "设备配对只提供连接能力；功能权限来自身份下的有效订阅。") {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) { deviceContent() }
                    }
                    SettingsPage.ACCOUNT -> SettingsGroup {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) { accountContent() }
                    }
                    SettingsPage.NOTIFICATIONS -> NotificationSettings(monitoring, monitorNotice, onMonitor, onNotificationSettings)
                    // Both project pages use the same content; the Boolean selects add mode, and
                    // the callback leaves with projectAdded set to true.
                    SettingsPage.PROJECTS -> projectsContent(false) { leavePage(settingsHolder, startPage, onBack, pageState, true) }
                    SettingsPage.ADD_PROJECT -> projectsContent(true) { leavePage(settingsHolder, startPage, onBack, pageState, true) }
                    // The archive page gets the same goBack as system back, so both go through
                    // leavePage.
                    SettingsPage.ARCHIVED -> archiveContent(goBack)
                    // Status values are passed straight through; this screen only starts the read
                    // through the effect above.
                    SettingsPage.AGENT -> AgentSettingsContent(
                        hostName = agentHost,
                        online = online,
                        readAt = settingsReadAt,
                        agents = agents,
                        settings = settings,
                        refreshing = readingSettings,
                        refreshIssue = settingsError,
                    )
                    SettingsPage.ABOUT -> {
                        // The installed name is trimmed and a leading v removed: " v1.2.0 "
                        // becomes "1.2.0", and a blank name becomes null, which hides the version
                        // row.
                        AboutSettings(installedName.trim().ifBlank { null }?.removePrefix("v"))
                        SettingsGroup {
                            // Shows the same red dot as the menu's update entry, both taken from
                            // updates.unread.
                            SettingsEntry(label = "检查更新", updateAvailable = updates.unread, onClick = onCheckForUpdates)
                        }
                    }
                }
                // A failed action shows its error below the current page.
                if (actionError != null) Notice(actionError)
            },
        )
        }
        // The footer sits outside the scrolling body, so it stays pinned below the menu. Stripping
        // then re-adding the prefix prints one v either way: "v1.2.0" and "1.2.0" both show as
        // v1.2.0.
        if (page == SettingsPage.MENU && installedName.isNotBlank()) {
            Text(
                text = "AlveFen Mobile  /  v${installedName.removePrefix("v")}",
                color = SettingsSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 9.dp),
            )
        }
    }
}

/**
 * Drops the current page's saved state and steps back one level; past the entry page Settings
 * closes.
 */
internal fun leavePage(
    settingsHolder: SaveableStateHolder,
    startPage: SettingsPage,
    onBack: () -> Unit,
    pageState: MutableState<SettingsPage>,
    projectAdded: Boolean = false,
) {
    val page = pageState.value
    // This runs before page changes so the key still names the page being left; a later visit
    // to it starts with fresh scroll and inputs.
    settingsHolder.removeState(page.name)
    // projectAdded is passed through to previousPage; only the project pages pass true, while the
    // toolbar and system back use the default false.
    val previous = page.previousPage(startPage, projectAdded)
    if (previous == null) onBack() else pageState.value = previous
}
