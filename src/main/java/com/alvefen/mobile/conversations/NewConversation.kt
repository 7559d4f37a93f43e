/*
 * Renders the screen for writing the first message of a new conversation and then follows that
 * message until creation is settled. Each recomposition derives everything from
 * controller.snapshot and the NewConversationDraft. Project, agent, profile and model are looked
 * up by the ids the draft stores. The chosen agent's capabilities decide whether attachments, plan
 * mode, model settings and approval settings are offered. Every user choice goes back through a
 * controller method, so the screen itself keeps only flags for which sheet or dialog is open. Once
 * draft.outgoing is set, the composer is swapped for PendingFirstMessage and the DraftSelector
 * dropdowns in the header lock.
 */
package com.alvefen.mobile.conversations

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AppController
import com.alvefen.mobile.ApprovalSettings
import com.alvefen.mobile.AttachmentLabel
import com.alvefen.mobile.ConversationComposer
import com.alvefen.mobile.ConversationMode
import com.alvefen.mobile.DeliveryStatus
import com.alvefen.mobile.LocalMessageFeedback
import com.alvefen.mobile.Markdown
import com.alvefen.mobile.MessageFooter
import com.alvefen.mobile.NewConversationDraft
import com.alvefen.mobile.Notice
import com.alvefen.mobile.OutgoingMessage
import com.alvefen.mobile.accounts.WorkspaceConnectionStatus
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.alternate
import com.alvefen.mobile.composerModelLabel
import com.alvefen.mobile.creationProblem
import com.alvefen.mobile.muted
import com.alvefen.mobile.paper
import com.alvefen.mobile.projectLabels
import com.alvefen.mobile.PendingComposerButton
import com.alvefen.mobile.ModelSettingsSheet
import com.alvefen.mobile.ApprovalModeSheet
import com.alvefen.mobile.PendingThinking

/**
 * Screen entry point. It reads controller state directly and never changes the draft itself; it
 * only calls controller actions and relies on the next snapshot and draft to show their effect.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun NewConversation(controller: AppController, draft: NewConversationDraft, onDevices: () -> Unit) {
    val snapshot = controller.snapshot
    val projects = snapshot.writableProjects
    // Labels are rebuilt only when the projects list changes, and they are keyed by project id for
    // both the selector text and its options.
    val labels = remember(projects) { projectLabels(projects) }
    val agents = snapshot.creatableAgents
    // Both lookups yield null when the draft's id is no longer in the snapshot's lists. That null
    // later blocks sending and chooses the "no longer available" message.
    val project = projects.firstOrNull { it.id == draft.projectId }
    val agent = agents.firstOrNull { it.id == draft.agentId }
    // Comparing with true means a null value counts as offline.
    val online = controller.online == true
    val pending = draft.outgoing
    // Once a first message exists, the selectors, the model sheet and the approval sheet all stay
    // inert.
    val isNew = pending == null
    val models = agent?.let(controller::knownModels).orEmpty()
    val model = models.firstOrNull { it.id == draft.choice.model }
    // The label falls back from the known model's name, to the raw model id kept in the draft, to
    // a fixed default text. A draft model id missing from models therefore still shows as that id.
    val composerModelLabel = composerModelLabel(model?.name ?: draft.choice.model ?: "跟随电脑", draft.choice.effort)
    val profiles = agent?.profiles.orEmpty().filter { it.canCreate }
    val profile = profiles.firstOrNull { it.id == draft.profile }
    // With no agent, capabilities is null, and configurable, filesSupported and modeSupported all
    // become false.
    val capabilities = agent?.creationCapabilities(draft.profile, snapshot.supportsDraftAttachments)
    val configurable = capabilities?.configurable == true
    val filesSupported = capabilities?.allowsFiles == true
    val modeSupported = capabilities?.allowsMode == true
    // One hard-coded agent id always gets the approval entry. Any other agent needs configurable
    // capabilities and at least one approval mode.
    val approvalAvailable = if (draft.agentId == "codex") {
        true
    } else {
        configurable && agent?.approvalModes?.isNotEmpty() == true
    }
    val approvalModes = agent?.approvalModes.orEmpty()
    // Null both when there is no agent and when the draft passes the check. For that reason the
    // send gate below also requires agent != null on its own.
    val validationError = capabilities?.let {
        draft.creationProblem(it, models, approvalModes)
    }
    // Whitespace-only text with no files counts as no draft, so back leaves without asking.
    val hasDraft = draft.text.isNotBlank() || draft.attachments.files.isNotEmpty()
    
    // These two flags use rememberSaveable, so an open dialog or model sheet survives recreation.
    // The approval flag is keyed on agentId and is not saved, so switching agents closes its
    // sheet.
    var discard by rememberSaveable { mutableStateOf(false) }
    var configure by rememberSaveable { mutableStateOf(false) }
    var configureApproval by remember(draft.agentId) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val showMessage = LocalMessageFeedback.current

    // Leave at once when nothing would be lost, otherwise ask first.
    BackHandler {
        // Attachments that are still being prepared also count as something that would be lost.
        if (pending == null && !hasDraft && !draft.attachments.preparing) controller.discardNewConversation() else discard = true
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        ConversationHeader(
            title = "新对话",
            subtitle = "",
            action = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each selector passes (id, label) pairs and hands back only the chosen id. A
                    // missing label shows as an empty option.
                    DraftSelector(
                        "项目",
                        project?.let { labels[it.id] } ?: "选择项目",
                        projects.map { it.id to labels[it.id].orEmpty() },
                        isNew,
                        Modifier.weight(1f),
                        controller::chooseNewConversationProject
                    )
                    DraftSelector(
                        "Agent",
                        agent?.name ?: "选择 Agent",
                        agents.map { it.id to it.name },
                        isNew,
                        Modifier.weight(1f),
                        controller::chooseNewConversationAgent
                    )
                    // The profile selector appears only when the agent has profiles that can
                    // create. If the draft's profile is not among them, the default text is shown.
                    if (profiles.isNotEmpty()) {
                        DraftSelector(
                            "配置",
                            profile?.label(draft.agentId) ?: "默认",
                            profiles.map { it.id to it.label(draft.agentId) },
                            isNew,
                            Modifier.weight(1f),
                            controller::chooseNewConversationProfile
                        )
                    }
                }
            },
            onBack = { if (pending == null && !hasDraft && !draft.attachments.preparing) controller.discardNewConversation() else discard = true }
        )
        // Extra notice shown only for a profile whose status is exactly "wakeable".
        if (profile?.status == "wakeable") {
            Text(
                "发送时打开 DeepSeek Harness",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        WorkspaceConnectionStatus(controller, modifier = Modifier.padding(horizontal = 16.dp), onAction = onDevices)
        controller.actionError?.let { Notice(it, Modifier.padding(horizontal = 16.dp), controller::dismissError) }

        if (pending != null) {
            val status = pending.status
            // Once a stop has been requested, retry and cancel are disabled and online is passed
            // as false, which also hides the thinking indicator.
            val stopped = controller.firstStopRequested(draft)
            PendingFirstMessage(
                message = pending,
                modifier = Modifier.weight(1f),
                online = online && !stopped,
                onCancel = controller::stopNewConversation.takeIf {
                    status == DeliveryStatus.SENDING || status == DeliveryStatus.UNCONFIRMED
                },
                cancelEnabled = !stopped && (online || status != DeliveryStatus.UNCONFIRMED),
                // Retry, resend or receipt check, giving up an unconfirmed creation and stopping an
                // upload, each offered by the message's status.
                actions = { NewConversationFlowRowContent(status, controller, draft, online, stopped, snapshot)(this) }
            )
            PendingComposerButton(pending.pendingReplyConfirmation)
        } else {
            // Takes the place of the pending message, pushing the composer to the bottom.
            Spacer(Modifier.weight(1f))
            // Sending needs every condition at once. That includes no attachment still preparing
            // and no validation error.
            val enabled = online && !controller.working && project != null && agent != null &&
                hasDraft && !draft.attachments.preparing && validationError == null
            // Order matters here. A missing project is reported before a missing agent, and both
            // only while online. Otherwise the validation error is shown, which may be null.
            val disabledMessage = if (project == null && online) "原项目已不可用，请重新选择项目。"
            else if (agent == null && online) "原 Agent 已不可用，请重新选择。"
            else validationError
            ConversationComposer(
                text = draft.text,
                onTextChange = controller::updateNewConversation,
                editable = true,
                enabled = enabled,
                modelLabel = composerModelLabel,
                onModel = { if (configurable) configure = true },
                onSend = {
                    controller.sendNewConversation()
                    focusManager.clearFocus()
                    keyboard?.hide()
                },
                disabledMessage = disabledMessage,
                attachmentsEnabled = controller.binding != null && filesSupported,
                attachments = draft.attachments,
                onAddAttachments = controller::addNewConversationAttachments,
                onRemoveAttachment = controller::removeNewConversationAttachment,
                mode = draft.mode,
                planAvailable = modeSupported || draft.mode == ConversationMode.PLAN,
                planUnavailableMessage = "当前 Agent 暂未提供计划模式。可在电脑更新 AlveFen 和 Agent 后重试。",
                onModeChange = {
                    val next = draft.mode.alternate
                    controller.chooseNewConversationMode(next)
                    val newDraft = controller.newConversationDraft
                    if (newDraft != null && newDraft.id == draft.id && newDraft.mode == next) {
                        // The controller's draft is read back after the change. The confirmation
                        // appears only if the same draft now holds the requested mode, so an
                        // ignored change shows nothing.
                        showMessage("已切到${next.label}模式")
                    }
                },
                approvalMode = draft.approvalMode,
                onApproval = if (!approvalAvailable) {
                    // A null handler means the composer receives no approval action.
                    null
                } else {
                    {
                        // Focus is cleared and the keyboard hidden before the approval sheet
                        // opens.
                        focusManager.clearFocus()
                        keyboard?.hide()
                        configureApproval = true
                    }
                },
                approvalSummary = "使用默认设置"
            )
        }
    }

    // The configure flag can outlive sending, but isNew keeps the sheet from showing once a first
    // message exists.
    if (configure && isNew) {
        ModelSettingsSheet(
            models = models,
            reloading = null,
            modelSource = null,
            selection = draft.choice,
            enabled = true,
            onSelect = controller::chooseNewConversationModel,
            onDismiss = { configure = false }
        )
    }

    // Settings become null when the agent lists no modes and the draft has none chosen. The policy
    // option depends on a second hard-coded agent id.
    if (configureApproval && isNew && approvalAvailable) {
        ApprovalModeSheet(
            settings = ApprovalSettings(
                current = draft.approvalMode,
                options = approvalModes
            ).takeIf { approvalModes.isNotEmpty() || draft.approvalMode != null },
            enabled = online && !controller.working,
            creating = true,
            onSelect = controller::chooseNewApprovalMode,
            onDismiss = { configureApproval = false },
            deepSeek = draft.agentId == "deepseek"
        )
    }

    if (discard) {
        // With no pending message, `null in set` is false, so the dialog uses the draft wording.
        // SENT still counts as creating.
        val creating = pending?.status in setOf(
            DeliveryStatus.SENDING,
            DeliveryStatus.UNCONFIRMED,
            DeliveryStatus.SENT
        )
        // The confirm button keeps the user on the screen. Only the dismiss button calls
        // discardNewConversation.
        AlertDialog(
            onDismissRequest = { discard = false },
            title = { Text(if (creating) "离开新对话？" else "放弃这份草稿？") },
            text = {
                Text(
                    if (creating) "电脑可能已经开始处理。离开后可在会话列表中查看。"
                    else "离开后将清除这条消息和已选附件。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    discard = false
                }) { Text(if (creating) "留下" else "继续编辑") }
            },
            dismissButton = {
                TextButton(onClick = controller::discardNewConversation) { Text(if (creating) "离开" else "放弃") }
            }
        )
    }
}

/**
 * Compact chip that shows the current value. Tapping it opens a dropdown of (id, label) options,
 * and picking one closes the menu and reports the id. The open flag is local to each selector.
 */
@Composable
internal fun DraftSelector(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (String) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // Disabled either by the caller or by an empty options list. Both cases also switch the
        // chip to muted colors.
        val accessibleEnabled = enabled && options.isNotEmpty()
        val accessibleShape = RoundedCornerShape(12.dp)
        // The outer box keeps a 48dp minimum touch target while the visible chip has only 3dp
        // vertical padding. Label and value are read out together as one description.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clip(accessibleShape)
                .clickable(enabled = accessibleEnabled, role = Role.Button) { open = true }
                .semantics { contentDescription = "$label，$value" },
            contentAlignment = Alignment.Center
        ) {
            Row(
                Modifier
                    .background(
                        if (accessibleEnabled) accentTint else paper,
                        accessibleShape
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight without fill lets a long value shrink and ellipsize, so the arrow icon
                // stays visible.
                Text(
                    value,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (accessibleEnabled) accentInk else muted,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Icon(
                    Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = if (accessibleEnabled) accentInk else muted,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
        // The menu is anchored to the selector's outer Box. Each item closes the menu before
        // passing its id to onChange.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false }
        ) {
            options.forEach {
                DropdownMenuItem(
                    text = { Text(it.second) },
                    onClick = {
                        open = false
                        onChange(it.first)
                    }
                )
            }
        }
    }
}

/**
 * Shows the outgoing first message as a right-aligned bubble in a scrolling column. Below the
 * bubble come the delivery footer, any error text, an optional thinking indicator and the caller's
 * actions. It reads only the OutgoingMessage and never changes it; all actions come in as
 * callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PendingFirstMessage(
    message: OutgoingMessage,
    modifier: Modifier,
    online: Boolean,
    onCancel: (() -> Unit)? = null,
    cancelEnabled: Boolean = true,
    actions: @Composable FlowRowScope.() -> Unit = {}
) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.End
    ) {
        // A timestamp of zero or less skips the date line and its spacing.
        message.timestampMs.takeIf { it > 0 }?.let {
            ConversationDate(it)
            Spacer(Modifier.height(12.dp))
        }
        // The bubble takes at most 84% of the width and shrinks to its content, aligned to the
        // end.
        Column(
            Modifier
                .fillMaxWidth(0.84f)
                .wrapContentWidth(Alignment.End)
                .background(colorScheme.primaryContainer, userMessageShape)
                .padding(horizontal = 15.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            message.attachments.forEach {
                AttachmentLabel(
                    it,
                    message.thumbnails[it.id]
                )
            }
            if (message.text.isNotBlank()) {
                SelectionContainer { Markdown(message.text) }
            }
            if (message.uploading) {
                // Progress is uploaded bytes over the summed attachment sizes, clamped to 0..1.
                // For example, 300 of 1200 bytes gives 0.25 and "25%". A zero total avoids the
                // division and shows an indeterminate bar.
                val total = message.attachments.sumOf { it.size }
                if (total > 0) {
                    val uploadProgress = (message.uploadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    LinearProgressIndicator(progress = { uploadProgress })
                    Text("${(uploadProgress * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
                } else {
                    LinearProgressIndicator()
                }
            }
        }
        // UNCONFIRMED gets its own status text, and FAILED or UPLOAD_FAILED is flagged as a
        // failure. onCancel is reused as the "cancel sending" action.
        MessageFooter(
            message.text,
            message.timestampMs,
            if (message.status == DeliveryStatus.UNCONFIRMED) "创建结果待确认" else message.status.label,
            message.status == DeliveryStatus.FAILED || message.status == DeliveryStatus.UPLOAD_FAILED,
            true,
            onWithdrawQueued = onCancel,
            withdrawDescription = "取消发送",
            withdrawEnabled = cancelEnabled
        )
        message.error?.let {
            Text(
                it,
                color = colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The thinking indicator needs the caller's online flag, which NewConversation also clears
        // after a stop request.
        if (online && message.showPendingThinking) {
            Box(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                PendingThinking()
            }
        }
        // Caller-supplied actions, such as the retry button, are laid out end-aligned at the
        // bottom and wrap when they do not fit.
        FlowRow(
            horizontalArrangement = Arrangement.End,
            content = actions
        )
    }
}
