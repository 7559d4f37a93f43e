/*
 * Renders the main conversation dashboard: a workspace header and connection status above a lazy
 * list. The list holds an optional action-error banner, a projects section, an empty-state item
 * and one row per session that passes the current filters. Dashboard reads everything from
 * AppController, including the snapshot, project filter, online flag and archive error or undo. It
 * derives the visible sessions and agent choices with remember keyed on their inputs, and hands
 * agent and sort changes back to the caller through callbacks. Archiving runs in a loop: a row
 * calls setArchived, the controller then exposes an error or an undo, and a LaunchedEffect turns
 * that into a snackbar and reports back. SectionHeader, ProjectChip and SessionRow are shared
 * building blocks with fixed styling.
 */
package com.alvefen.mobile.conversations

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.Agent
import com.alvefen.mobile.AppController
import com.alvefen.mobile.Project
import com.alvefen.mobile.SessionSummary
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.Status
import com.alvefen.mobile.accent
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.canStartDraft
import com.alvefen.mobile.amber
import com.alvefen.mobile.ChoiceField
import com.alvefen.mobile.AlveFenPrimaryButton
import com.alvefen.mobile.AlveFenSheet
import com.alvefen.mobile.forest
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted
import com.alvefen.mobile.Notice
import com.alvefen.mobile.paper
import com.alvefen.mobile.projectLabels
import com.alvefen.mobile.accounts.AccountMac
import com.alvefen.mobile.accounts.WorkspaceConnectionStatus
import com.alvefen.mobile.accounts.WorkspaceHeader
import com.alvefen.mobile.settings.SettingsBadge
import com.alvefen.mobile.settings.ChatIcon
import com.alvefen.mobile.settings.FolderIcon
import com.alvefen.mobile.settings.SettingsInk
import com.alvefen.mobile.settings.SettingsSecondary
import com.alvefen.mobile.settings.TerminalIcon
import com.alvefen.shared.MobileRules
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Corner shape shared by session cards; internal, so other screens in this module can use the same
 * rounding.
 */
internal val SessionShape = RoundedCornerShape(18.dp)

/**
 * Agent filter and sort order are owned by the caller and arrive as parameters, while the project
 * filter is read from the controller; every change to them re-derives the list below.
 */
@Composable
fun Dashboard(
    controller: AppController,
    listState: LazyListState,
    snackbar: SnackbarHostState,
    agentFilter: String?,
    sessionSort: DashboardSessionSort,
    onAgentSelected: (String?) -> Unit,
    onSortSelected: (DashboardSessionSort) -> Unit,
    onSettings: () -> Unit,
    onDevices: () -> Unit,
    onProjects: () -> Unit,
    onDeviceSelected: (AccountMac) -> Unit,
) {
    // rememberSaveable keeps the new-conversation sheet open across configuration changes.
    var showNewConversation by rememberSaveable { mutableStateOf(false) }
    // Marks the session just archived from the Recent sort. The remember keys reset it to null
    // whenever the project filter, agent filter or sort changes.
    val revealedArchiveRow = remember(controller.projectFilter, agentFilter, sessionSort) {
        mutableStateOf<SessionRef?>(null)
    }
    var revealedRow by revealedArchiveRow
    // Both values are captured once per launch, so the effect body can compare them with the
    // controller's live values and tell whether they changed while a snackbar was suspended.
    val archiveError = controller.archiveActionError
    val archiveUndo = controller.archiveUndo
    // Any change to these keys cancels the running coroutine and starts a new one, so a suspended
    // snackbar wait never outlives the state it was shown for.
    LaunchedEffect(
        archiveError,
        archiveUndo,
        controller.archiveBusy,
    ) {
        // Once the controller offers undo for the session marked here, the mark is no longer
        // needed and is cleared.
        if (archiveUndo != null && revealedRow == archiveUndo) revealedRow = null
        // Errors take priority over undo: the effect returns after showing one, so no undo
        // snackbar appears in the same pass.
        if (archiveError != null) {
            snackbar.showSnackbar(
                message = archiveError,
                withDismissAction = true,
                duration = SnackbarDuration.Long,
            )
            // The error is cleared only if the controller still holds this same one, so a newer
            // error that arrived during the snackbar is not dropped.
            if (controller.archiveActionError == archiveError) {
                controller.dismissArchiveError()
            }
            return@LaunchedEffect
        }
        // No undo is offered while an archive request is busy; when archiveBusy flips back, the
        // key change reruns the effect.
        if (archiveUndo == null || controller.archiveBusy) return@LaunchedEffect
        // The undo offer is capped at 3000 ms. On timeout withTimeoutOrNull cancels the wait and
        // yields null, which counts the same as not pressing undo.
        val result = withTimeoutOrNull(3000L) {
            snackbar.undoResult(
                message = "已折叠",
                actionLabel = "撤销",
            )
        }
        // A stale result is ignored if a different archive has replaced this undo meanwhile.
        // Otherwise the undo is consumed, and if the action was pressed the session is set back to
        // unarchived.
        if (controller.archiveUndo == archiveUndo) {
            controller.dismissArchiveUndo(archiveUndo)
            if (result == SnackbarResult.ActionPerformed) {
                controller.setArchived(archiveUndo, false)
            }
        }
    }

    val snapshot = controller.snapshot
    val projects = snapshot.projects
    val projectLabels = remember(projects) { projectLabels(projects) }
    // If the project filter matches no project, selectedProject is null and a null workspace id
    // goes into both session helpers below.
    val selectedProject = projects.firstOrNull { it.id == controller.projectFilter }
    // Its keys leave out the agent filter and sort, so this result depends only on the sessions
    // and the selected project. The empty state and the projects section both receive it next to
    // the filtered list.
    val hasProjectSessions = remember(snapshot.sessions, selectedProject?.id) {
        snapshot.sessions.hasDashboardSessions(selectedProject?.id)
    }
    val filteredSessions = remember(snapshot.sessions, selectedProject?.id, agentFilter, sessionSort) {
        snapshot.sessions.dashboardSessions(
            projectId = selectedProject?.id,
            agentId = agentFilter,
            sort = sessionSort,
        )
    }
    // A selected agent that is not optional and not offered is appended with its id as its own
    // label. For example, a filter of "x" with no "x" option yields options + ("x" to "x"), so the
    // active filter stays visible as a choice.
    val agentOptions = remember(snapshot.agents, snapshot.sessions, agentFilter) {
        var options = snapshot.dashboardAgentOptions()
        if (
            agentFilter != null &&
            !MobileRules.isOptionalAgent(agentFilter) &&
            options.none { (id) -> id == agentFilter }
        ) {
            options = options + (agentFilter to agentFilter)
        }
        options
    }
    val creatableAgents = snapshot.creatableAgents
    // online is nullable, and comparing it with true treats null the same as offline.
    val isOnline = controller.online == true
    // Clear an optional agent filter that is no longer offered once connected.
    LaunchedEffect(isOnline, agentOptions, agentFilter) {
        // Non-optional agents are never cleared here; the agentOptions block above keeps them
        // listed instead.
        if (
            isOnline &&
            agentFilter != null &&
            MobileRules.isOptionalAgent(agentFilter) &&
            agentOptions.none { (id) -> id == agentFilter }
        ) {
            onAgentSelected(null)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(paper),
    ) {
        WorkspaceHeader(
            controller = controller,
            onSettings = onSettings,
            onDevices = onDevices,
            onSelect = onDeviceSelected,
        )
        WorkspaceConnectionStatus(
            controller = controller,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // weight(1f) gives the list all the height left below the header and connection status.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner item exists only while actionError is non-null; its fixed key keeps the
            // item's identity stable as it appears and disappears.
            controller.actionError?.let { error ->
                item(key = "actionError") {
                    DashboardNoticeItem(error, controller)
                }
            }
            item(key = "projects") {
                ProjectsSection(
                    project = selectedProject,
                    snapshot = snapshot,
                    isOnline = isOnline,
                    creatableAgents = creatableAgents,
                    sessions = filteredSessions,
                    showNewConversation = { showNewConversation = true },
                    controller = controller,
                    onProjects = onProjects,
                    projectLabels = projectLabels,
                    hasSessions = hasProjectSessions,
                    agentOptions = agentOptions,
                    agentFilter = agentFilter,
                    sessionSort = sessionSort,
                    onAgentSelected = onAgentSelected,
                    onSortSelected = onSortSelected,
                )
            }

            // The empty-state item follows the projects section; with a size of zero, the items
            // call below adds no rows.
            if (filteredSessions.isEmpty()) {
                item(key = "empty") {
                    DashboardSummaryItem(
                        connected = isOnline,
                        agentFilter = agentFilter,
                        projectHasSessions = hasProjectSessions,
                        agentOptions = agentOptions,
                        controller = controller,
                        activeProject = selectedProject,
                        snapshot = snapshot,
                        usableAgents = creatableAgents,
                        onAgentSelected = onAgentSelected,
                    )
                }
            }

            // Keys combine agent and id, so equal ids under different agents don't collide, and
            // rows keep their identity when the order changes.
            items(
                count = filteredSessions.size,
                key = { index -> "session:${filteredSessions[index].ref.agent}:${filteredSessions[index].ref.id}" },
            ) { index ->
                // The archive control is shown only when online and sorting by recent activity; the
                // revealed row stays marked while it archives, until its undo is offered.
                SessionItem(
                    items = filteredSessions,
                    snapshot = snapshot,
                    controller = controller,
                    archiveAvailable = controller.online == true && sessionSort == DashboardSessionSort.RECENT_ACTIVITY,
                    revealed = revealedArchiveRow,
                    projectNames = projectLabels,
                    sessionSort = sessionSort,
                )(this, index)
            }
        }
    }

    // The sheet is emitted outside the Column, so it overlays the whole dashboard rather than
    // taking list space.
    if (showNewConversation) {
        NewConversationSheet(controller) { showNewConversation = false }
    }
}

/**
 * Project and agent choices are seeded once by rememberSaveable, so later changes to the filter or
 * lists don't reset them. The project defaults to the dashboard's filtered project if it is
 * writable, otherwise the first writable one; the agent defaults to the first creatable one.
 */
@Composable
private fun NewConversationSheet(controller: AppController, onDismiss: () -> Unit) {
    val snapshot = controller.snapshot
    val writableProjects = snapshot.writableProjects
    val creatableAgents = snapshot.creatableAgents
    val projectLabels = projectLabels(writableProjects)
    var newConversationProjectId by rememberSaveable {
        val selectedProject = writableProjects.firstOrNull { it.id == controller.projectFilter }
        mutableStateOf(selectedProject?.id ?: writableProjects.firstOrNull()?.id)
    }
    var newConversationAgentId by rememberSaveable {
        mutableStateOf(creatableAgents.firstOrNull()?.id)
    }
    val isOnline = controller.online == true
    AlveFenSheet(
        title = "新建会话",
        onDismiss = onDismiss,
        subtitle = "选定项目和 Agent，开始新的对话。",
    ) {
        // Positional arguments: label, text shown, selected id, (id, label) options, enabled flag,
        // icon, then the selection callback. Selection is enabled only while online.
        ChoiceField(
            "所属项目",
            newConversationProjectId?.let { projectLabels[it] } ?: "选择可用项目",
            newConversationProjectId,
            writableProjects.map { it.id to projectLabels.getValue(it.id) },
            isOnline,
            FolderIcon,
        ) { newConversationProjectId = it }
        // If the saved agent id is no longer among the creatable agents, the field falls back to
        // the placeholder text.
        val selectedAgent = creatableAgents.firstOrNull { it.id == newConversationAgentId }
        ChoiceField(
            "Agent",
            selectedAgent?.creationName ?: "选择可用 Agent",
            newConversationAgentId,
            creatableAgents.map { it.id to it.creationName },
            isOnline,
            TerminalIcon,
        ) { newConversationAgentId = it }
        if (!isOnline) Notice("连接电脑后可开始会话。")
        // The sheet closes only when both ids are set and startNewConversation returns true; on
        // false it stays open with the choices intact.
        AlveFenPrimaryButton(
            text = "开始会话",
            onClick = {
                val selectedProjectId = newConversationProjectId
                val selectedAgentId = newConversationAgentId
                if (
                    selectedProjectId != null &&
                    selectedAgentId != null &&
                    controller.startNewConversation(selectedProjectId, selectedAgentId)
                ) {
                    onDismiss()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = snapshot.canStartDraft(
                online = controller.online,
                hasDraft = controller.newConversationDraft != null,
                projectId = newConversationProjectId,
                agentId = newConversationAgentId,
            ),
        )
    }
}

/**
 * Waits for the undo snackbar to be dismissed or its action pressed; the caller caps the wait.
 */
private suspend fun SnackbarHostState.undoResult(message: String, actionLabel: String): SnackbarResult =
    showSnackbar(message = message, actionLabel = actionLabel, duration = SnackbarDuration.Indefinite)

/**
 * The project chips filter the list through the controller, and the sessions header offers a new
 * conversation and, once the project has sessions, the agent filter and sort menu.
 */
@Composable
private fun ProjectsSection(
    project: Project?,
    snapshot: Snapshot,
    isOnline: Boolean,
    creatableAgents: List<Agent>,
    sessions: List<SessionSummary>,
    showNewConversation: () -> Unit,
    controller: AppController,
    onProjects: () -> Unit,
    projectLabels: Map<String, String>,
    hasSessions: Boolean,
    agentOptions: List<Pair<String, String>>,
    agentFilter: String?,
    sessionSort: DashboardSessionSort,
    onAgentSelected: (String?) -> Unit,
    onSortSelected: (DashboardSessionSort) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(
            title = "项目",
            action = "管理",
            enabled = true,
            count = snapshot.projects.size,
            onClick = onProjects,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ProjectChip("全部", selected = project == null) { controller.selectProjectFilter(null) }
            snapshot.projects.forEach { item ->
                ProjectChip(
                    projectLabels[item.id] ?: item.name,
                    selected = project?.id == item.id,
                    readOnly = item.readOnly,
                ) { controller.selectProjectFilter(item.id) }
            }
        }
        SectionHeader(
            title = "会话",
            action = "新建",
            enabled = isOnline && creatableAgents.isNotEmpty() && snapshot.writableProjects.isNotEmpty() &&
                controller.newConversationDraft == null,
            count = sessions.size,
            trailing = if (hasSessions) {
                {
                    DashboardSessionMenuItem(
                        agentOptions = agentOptions,
                        agentFilter = agentFilter,
                        sort = sessionSort,
                        sessions = sessions,
                        onAgentSelected = onAgentSelected,
                        onSortSelected = onSortSelected,
                    )
                }
            } else {
                null
            },
            onClick = showNewConversation,
        )
    }
}

/**
 * Title fills the free width, followed by an optional count padded to two digits (7 shows as "07",
 * 12 stays "12"). Then comes a tonal add button and, if given, trailing content after a 3dp gap.
 */
@Composable
internal fun SectionHeader(
    title: String,
    action: String,
    enabled: Boolean,
    count: Int? = null,
    trailing: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (count != null) Text(count.toString().padStart(2, '0'), Modifier.padding(start = 7.dp), color = muted, fontSize = 12.sp)
        }
        FilledTonalButton(
            onClick = onClick,
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 13.dp),
            colors = ButtonDefaults.filledTonalButtonColors(containerColor = accentTint, contentColor = accentInk),
        ) {
            Icon(Icons.Outlined.Add, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(action, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        if (trailing != null) {
            Spacer(Modifier.width(3.dp))
            trailing()
        }
    }
}

/**
 * Pill chip with a single-line label truncated past 165dp; read-only projects also show the
 * READONLY status label beside the name.
 */
@Composable
internal fun ProjectChip(
    label: String,
    selected: Boolean,
    readOnly: Boolean = false,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                modifier = Modifier.padding(horizontal = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label,
                    modifier = Modifier.widthIn(max = 165.dp),
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (readOnly) {
                    Text(
                        Status.READONLY.label,
                        color = SettingsSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
        shape = RoundedCornerShape(50),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White,
            labelColor = SettingsInk,
            selectedContainerColor = accentTint,
            selectedLabelColor = accent,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = line,
            selectedBorderColor = accentTint,
        ),
    )
}

/**
 * activityAt is in epoch milliseconds, as DateUtils expects, and null hides the timestamp. The
 * badge is tinted with accentTint only while RUNNING.
 */
@Composable
internal fun SessionRow(
    title: String,
    subtitle: String,
    status: Status,
    activityAt: Long?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsBadge(ChatIcon, if (status == Status.RUNNING) accentTint else paper)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                color = SettingsInk,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = SettingsSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (activityAt != null) {
                // Same-day activity shows just the time; anything else shows the date with an
                // abbreviated month. isToday uses the device's time zone.
                val flags = if (DateUtils.isToday(activityAt)) {
                    DateUtils.FORMAT_SHOW_TIME
                } else {
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                }
                Text(
                    DateUtils.formatDateTime(LocalContext.current, activityAt, flags),
                    color = muted,
                    fontSize = 11.sp,
                )
            }
            // WAITING, COMPLETED and AVAILABLE share forest, RUNNING is amber, and every other
            // status falls back to muted.
            val color = when (status) {
                Status.WAITING -> forest
                Status.RUNNING -> amber
                Status.COMPLETED, Status.AVAILABLE -> forest
                else -> muted
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // RoundedCornerShape(50) means 50 percent corners, which turns the 6dp box into a
                // round status dot.
                Box(Modifier.size(6.dp).background(color, RoundedCornerShape(50)))
                Text(status.label, color = color, fontSize = 11.sp)
            }
        }
    }
}
