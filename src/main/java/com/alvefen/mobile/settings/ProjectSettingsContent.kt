/*
 * Renders the project-management area of settings: either the list of added projects, with a
 * confirmation dialog before removal, or the add screen, with a path field and a list of candidate
 * directories. ProjectSettingsContent works out whether editing is allowed from the controller's
 * connection state, capability flag and busy flag. While the screen is started it loads candidates
 * into shared state and passes that state down to both branches. An addition finishes when
 * controller.completedProjectAddition equals the id kept in submittedRequestId, which then calls
 * onAdded. ProjectRow and ProjectRemovalMenu are the row and popup pieces shared with other
 * screens.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.alvefen.mobile.AppController
import com.alvefen.mobile.EndAlignedMenuPosition
import com.alvefen.mobile.Project
import com.alvefen.mobile.Notice
import com.alvefen.mobile.white
import com.alvefen.mobile.menuBorder

import java.util.concurrent.CancellationException

/**
 * Content color of the removal popup surface, so the menu items inside it inherit it.
 */
private val RemoveProjectColor = Color(0xFFBB4042)

@Composable
fun ProjectSettingsContent(
    controller: AppController,
    adding: Boolean,
    onAdded: () -> Unit
) {
    val online = controller.online
    val canManageProjects = controller.snapshot.supportsProjectManagement
    // online is tri-state: null still connecting, false offline. Only true counts, and editing
    // also stops while the controller reports work in progress.
    val editable = online == true && canManageProjects && !controller.working
    // Until the controller has its own managed list, the snapshot's projects that are not
    // read-only stand in for it.
    val managedProjects = controller.managedProjects
        ?: controller.snapshot.projects.filterNot { it.readOnly }
    // Null means candidates are not loaded yet; together with a null candidateError this is what
    // turns on the loading text on the add screen.
    val candidateProjects = remember { mutableStateOf<List<Project>?>(null) }
    val candidateError = remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button to restart candidate loading.
    val candidateRequest = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Any change of key cancels the running load and starts a new one; the retry button bumps
    // candidateRequest, e.g. from 0 to 1, only to force this restart.
    LaunchedEffect(adding, online, canManageProjects, candidateRequest.intValue, lifecycle) {
        if (online == true && canManageProjects) {
            // repeatOnLifecycle runs loadProjects each time the screen reaches STARTED and cancels
            // it below that, so coming back from the background reloads.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                loadProjects(controller, adding, candidateProjects, candidateError)
            }
        }
    }

    // The null case is checked before false, so the connecting message takes precedence over
    // offline; the update message can only appear once online is true.
    val availabilityMessage = when {
        online == null -> "正在连接电脑…"
        online == false -> "电脑已离线。重新连接后可管理项目。"
        !canManageProjects -> "请更新电脑上的 AlveFen 后管理项目。"
        else -> null
    }
    if (availabilityMessage != null) {
        Text(
            availabilityMessage,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = SettingsSecondary,
            fontSize = 14.sp
        )
    }

    if (adding) {
        // loading is false whenever editing is off, so an offline or busy screen shows the
        // empty-list text rather than a loading text.
        AddProjectContent(
            controller = controller,
            existingProjects = managedProjects,
            candidates = candidateProjects.value,
            editable = editable,
            loading = candidateError.value == null && candidateProjects.value == null && editable,
            onAdded = onAdded
        )
    } else {
        // working stays true while the list shown is still the snapshot fallback and no load error
        // has arrived.
        ManagedProjectList(
            controller = controller,
            projects = managedProjects,
            editable = editable,
            working = online == true &&
                canManageProjects &&
                controller.managedProjects == null &&
                candidateError.value == null
        )
    }

    // The error stays in state while offline or unsupported but is only shown, with its retry
    // button, when a reload could actually run.
    if (candidateError.value != null && online == true && canManageProjects) {
        Column {
            Notice(candidateError.value!!)
            TextButton(onClick = { candidateRequest.intValue += 1 }) { Text("重试") }
        }
    }
}

@Composable
private fun ManagedProjectList(
    controller: AppController,
    projects: List<Project>,
    editable: Boolean,
    working: Boolean
) {
    val actionError = remember { mutableStateOf<String?>(null) }
    // Holds the project id rather than the Project, so the pending confirmation survives
    // recreation and is looked up again in the current list.
    val pendingRemovalId = rememberSaveable { mutableStateOf<String?>(null) }
    // If the project leaves the list, e.g. after a successful removal, this becomes null and the
    // dialog closes by itself.
    val pendingRemoval = projects.firstOrNull { it.id == pendingRemovalId.value }

    SettingsGroup("已添加的项目") {
        managedProjectItems(
            projects = projects,
            working = working,
            controller = controller,
            editable = editable,
            actionError = actionError,
            pendingRemovalId = pendingRemovalId
        )
    }

    if (pendingRemoval != null) {
        // Outside taps and back are ignored while the controller is working, so an in-flight
        // removal cannot be hidden.
        AlertDialog(
            onDismissRequest = { if (!controller.working) pendingRemovalId.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        controller.removeProject(pendingRemoval.id) { pendingRemovalId.value = null }
                    },
                    enabled = editable
                ) { Text(if (controller.working) "正在移除" else "移除") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingRemovalId.value = null
                        controller.dismissError()
                    },
                    enabled = !controller.working
                ) { Text("取消") }
            },
            title = { Text("从 AlveFen 移除「${pendingRemoval.name}」？") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        pendingRemoval.path,
                        color = SettingsSecondary,
                        fontSize = 14.sp
                    )
                    Text("两端的 AlveFen 将隐藏此项目和相关会话。电脑上的文件夹及 Agent 原始记录会保留，重新添加该目录即可恢复显示。")
                    // Shows the controller's error, not the local actionError that is passed to
                    // the list items.
                    controller.actionError?.let { Notice(it) }
                }
            }
        )
    }
}

@Composable
private fun AddProjectContent(
    controller: AppController,
    existingProjects: List<Project>,
    candidates: List<Project>?,
    editable: Boolean,
    loading: Boolean,
    onAdded: () -> Unit
) {
    val pathText = rememberSaveable { mutableStateOf("") }
    // Saveable so a submission still made before recreation can be matched to its completion
    // afterwards.
    val submittedRequestId = rememberSaveable { mutableStateOf<String?>(null) }
    val completedRequestId = controller.completedProjectAddition

    // Runs when either id changes; clearing submittedRequestId first changes the key, and the
    // relaunched effect then sees null and does not call onAdded a second time.
    LaunchedEffect(submittedRequestId.value, completedRequestId) {
        if (submittedRequestId.value != null && submittedRequestId.value == completedRequestId) {
            submittedRequestId.value = null
            onAdded()
        }
    }

    val trimmedPath = pathText.value.trim()
    // Compares the trimmed text exactly, e.g. " /a " becomes "/a" and matches an existing project
    // with path "/a".
    val duplicateFromInput = existingProjects.any { it.path == trimmedPath }

    SettingsGroup(
        "电脑上的文件夹",
        addProjectContentSection(
            pathState = pathText,
            controller = controller,
            editable = editable,
            exists = duplicateFromInput,
            requestIdState = submittedRequestId,
            absolutePath = trimmedPath,
            pathLabel = { Text("文件夹路径") },
            pathPlaceholder = { Text("电脑上的绝对路径") }
        )
    )

    SettingsGroup("从 Agent 最近使用的目录选择") {
        // Stays null while candidates are not loaded, so isNullOrEmpty covers both the not-loaded
        // and the nothing-left cases.
        val visibleCandidates = candidates?.filterNot { candidate ->
            existingProjects.any { it.path == candidate.path }
        }
        if (visibleCandidates.isNullOrEmpty()) {
            Text(
                if (loading) "正在读取目录…" else "暂无可选择的目录",
                modifier = Modifier.padding(16.dp),
                color = SettingsSecondary,
                fontSize = 14.sp
            )
        } else {
            // Tapping only fills the path field and clears the controller error; submission still
            // goes through the folder section, and unavailable directories cannot be tapped.
            visibleCandidates.forEachIndexed { index, project ->
                ProjectRow(
                    project = project,
                    modifier = Modifier.clickable(
                        enabled = editable && project.available,
                        role = Role.Button
                    ) {
                        pathText.value = project.path
                        controller.dismissError()
                    },
                    trailing = {
                        Icon(
                            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            null,
                            tint = SettingsSecondary,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                )
                // Draws dividers only between rows, never after the last one.
                if (index < visibleCandidates.lastIndex) SettingsDivider()
            }
        }
    }
}

@Composable
internal fun ProjectRow(
    project: Project,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit
) {
    // The caller's modifier is applied first, so a clickable from it covers the whole row
    // including its padding.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 64.dp)
            .padding(start = 16.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingsBadge(FolderIcon)
        // The weight gives the text column all the remaining width, which keeps trailing pinned at
        // the end.
        Column(
            modifier = Modifier.weight(1f).padding(vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                project.name,
                color = SettingsInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                project.path,
                color = SettingsSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            if (!project.available) {
                Text("目录不可用", color = SettingsSecondary, fontSize = 13.sp)
            }
        }
        trailing()
    }
}

@Composable
internal fun ProjectRemovalMenu(onDismiss: () -> Unit, onRemove: () -> Unit) {
    val density = LocalDensity.current
    // The 20dp offset is converted to pixels for the current density, and the provider is only
    // rebuilt when that pixel value changes.
    val offsetPx = with(density) { 20.dp.roundToPx() }
    val positionProvider = remember(offsetPx) { EndAlignedMenuPosition(offsetPx) }
    // A focusable popup takes input focus, and its dismiss requests are routed to onDismiss.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // Fixed width, so the popup keeps the same size whatever the items contain.
        Surface(
            modifier = Modifier.width(218.dp),
            shape = RoundedCornerShape(14.dp),
            color = white,
            contentColor = RemoveProjectColor,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, menuBorder)
        ) { projectRemovalMenuItems(onRemove) }
    }
}

/**
 * Reads the candidate folders on the add screen and the managed list otherwise. A failure is kept
 * in error, where the retry notice shows it.
 */
private suspend fun loadProjects(
    controller: AppController,
    adding: Boolean,
    candidates: MutableState<List<Project>?>,
    error: MutableState<String?>
) {
    error.value = null
    try {
        if (adding) candidates.value = controller.projectCandidates() else controller.refreshManagedProjects()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        error.value = controller.describe(failure)
    }
}

/**
 * Rows of the managed projects, each with its removal menu; one shared id keeps at most one menu
 * open.
 */
@Composable
private fun managedProjectItems(
    projects: List<Project>,
    working: Boolean,
    controller: AppController,
    editable: Boolean,
    actionError: MutableState<String?>,
    pendingRemovalId: MutableState<String?>
) {
    val menuId = remember { mutableStateOf<String?>(null) }
    if (projects.isEmpty()) {
        Text(
            if (working) "正在读取项目…" else "暂无项目",
            modifier = Modifier.padding(16.dp),
            color = SettingsSecondary,
            fontSize = 14.sp
        )
    }
    projects.forEachIndexed { index, project ->
        if (index != 0) SettingsDivider()
        ProjectRow(
            project = project,
            trailing = managedProjectListMenu(project, editable, menuId, controller, pendingRemovalId)
        )
    }
    actionError.value?.let { Notice(it, Modifier.padding(16.dp)) { actionError.value = null } }
}

/**
 * The single removal item; it takes the popup's content color, so icon and label are drawn in red.
 */
@Composable
private fun projectRemovalMenuItems(onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onRemove)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(TrashIcon, contentDescription = null, modifier = Modifier.size(20.dp))
        Text("从 AlveFen 移除", fontSize = 15.sp)
    }
}
