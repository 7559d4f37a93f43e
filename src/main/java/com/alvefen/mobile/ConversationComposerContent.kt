/*
 * Draws a chat composer as a column-scoped composable: an optional input area (attachment strip
 * plus a text field of up to five lines), then one row of controls. The row holds the attachment
 * picker, the approval-mode button, the work-mode button, a model label that takes the leftover
 * width, and action buttons picked by composerAction. All data arrives through the constructor and
 * every change leaves through callbacks. The one state it writes itself is showModeHint, which the
 * work-mode button flips when toggling is not allowed.
 */
package com.alvefen.mobile

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ConversationComposerContent(
    private val showInput: Boolean,
    private val attachmentDraft: AttachmentDraft,
    private val onRemoveAttachment: (String) -> Unit,
    private val typography: Typography,
    private val colors: ColorScheme,
    private val draft: String,
    private val onDraftChange: (String) -> Unit,
    private val showAttachmentPicker: Boolean,
    private val attachmentsSupported: Boolean,
    private val onAttachments: (List<Uri>) -> Unit,
    private val onOpenApprovalMode: (() -> Unit)?,
    private val approvalMode: ApprovalMode?,
    private val approvalModeFallbackLabel: String,
    private val showMode: Boolean,
    private val mode: ConversationMode?,
    private val canToggleMode: Boolean,
    private val modeUnavailableMessage: String?,
    private val onToggleMode: () -> Unit,
    private val showModeHint: MutableState<Boolean>,
    private val onStop: (() -> Unit)?,
    private val showPendingStop: Boolean,
    private val keepStopWithDraft: Boolean,
    private val sendEnabled: Boolean,
    private val onSend: () -> Unit,
    private val modelLabel: ComposerModelLabel?,
    private val onModels: () -> Unit,
    private val density: Density,
    private val optionHeight: Dp,
    private val textMeasurer: TextMeasurer,
    private val modelStyle: TextStyle,
    private val stopEnabled: Boolean,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // When showInput is false, neither the attachment strip nor the text field is drawn, but
        // the control row below is still shown.
        if (showInput) {
            DraftAttachmentStrip(attachmentDraft, onRemoveAttachment)

            // The field is read-only while attachmentDraft.restoring is true, so typing cannot
            // change the draft during a restore. It starts at one line and grows with the text up
            // to five lines.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = false) { contentDescription = "发消息" },
                readOnly = attachmentDraft.restoring,
                textStyle = typography.bodyLarge.copy(color = colors.onSurface),
                cursorBrush = SolidColor(colors.primary),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Default,
                ),
                minLines = 1,
                maxLines = 5,
                decorationBox = { ComposerInputLineContent(draft, colors, typography)(it) },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The picker needs both showInput and showAttachmentPicker. It is enabled only when
            // attachments are supported, none are being prepared, and fewer than five files are
            // attached: with 4 files it is enabled, at 5 it is disabled.
            if (showInput && showAttachmentPicker) {
                AttachmentPicker(
                    enabled = attachmentsSupported && !attachmentDraft.preparing &&
                        attachmentDraft.files.size < MAX_ATTACHMENTS,
                    onAttachments = onAttachments,
                )
            }
            // The approval button appears only when a handler exists. A null approvalMode falls
            // back to the fallback label and the shield icon. Only FULL gets the full-access ink
            // tint; every other mode gets the muted tint.
            if (onOpenApprovalMode != null) {
                val accessLabel = approvalMode?.label ?: approvalModeFallbackLabel
                ComposerModeButton(
                    label = "审批模式，$accessLabel",
                    icon = approvalMode?.icon ?: R.drawable.ic_approval_shield,
                    tint = if (approvalMode == ApprovalMode.FULL) FullAccessInk else muted,
                    onClick = onOpenApprovalMode,
                )
            }
            if (showMode) {
                // A null mode gives the bare label with no suffix, yet the icon still falls back
                // to EXECUTE's.
                val modeControlLabel = if (mode == null) "工作模式" else "工作模式，${mode.label}"
                val modeIcon = (mode ?: ConversationMode.EXECUTE).icon
                // Only PLAN leaves the tint unspecified; every other mode, and null, draws muted.
                val modeTint = if (mode == ConversationMode.PLAN) Color.Unspecified else muted
                // The button is disabled only when toggling is not allowed and there is no
                // unavailable message, so it never accepts a click that has nothing to do.
                val modeEnabled = canToggleMode || modeUnavailableMessage != null
                // Without toggle permission, a click shows or hides the hint instead.
                val onModeClick = remember(canToggleMode, onToggleMode, showModeHint) {
                    {
                        // The remember keys rebuild this lambda when the permission, the callback
                        // or the hint state changes, so a click never runs stale values.
                        if (canToggleMode) onToggleMode()
                        else showModeHint.value = !showModeHint.value
                    }
                }
                ComposerModeButton(
                    label = modeControlLabel,
                    icon = modeIcon,
                    tint = modeTint,
                    enabled = modeEnabled,
                    onClick = onModeClick,
                )
            }
            // weight(1f) gives this box all leftover row width and aligns its content to the end,
            // which pushes the model label against the action buttons. The start padding applies
            // only when the mode button is shown beside it.
            Box(
                contentAlignment = Alignment.CenterEnd,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (showMode) modelLabelStartPadding else 0.dp),
            ) {
                if (modelLabel != null) {
                    // The same interaction source goes to both the clickable and
                    // ModelLabelContent, so the label can react to presses. The clickable itself
                    // draws no indication.
                    val modelInteractionSource = remember { MutableInteractionSource() }
                    val focusManager = LocalFocusManager.current
                    val keyboardController = LocalSoftwareKeyboardController.current
                    // Focus is cleared and the keyboard hidden before onModels runs, so the
                    // keyboard is not left open while the model choice is made.
                    val onModelClick = remember(focusManager, keyboardController, onModels) {
                        {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            onModels()
                        }
                    }
                    // The minimum height of 48dp keeps the tap target usable even when the
                    // measured label is shorter.
                    BoxWithConstraints(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable(
                                interactionSource = modelInteractionSource,
                                indication = null,
                                role = Role.Button,
                                onClick = onModelClick,
                            )
                            .semantics(mergeDescendants = false) { contentDescription = "模型与推理" },
                    ) {
                        ModelLabelContent(
                            modelLabel = modelLabel,
                            density = density,
                            optionHeight = optionHeight,
                            interaction = modelInteractionSource,
                            textMeasurer = textMeasurer,
                            modelStyle = modelStyle,
                            colors = colors,
                        )(this)
                    }
                }
            }
            // The stop handler is only handed to the buttons while stopping is enabled.
            val displayedStopAction = onStop.takeIf { stopEnabled }
            // composerAction chooses which buttons to show. stopAvailable depends only on onStop
            // being non-null, not on stopEnabled. So a stop button can be chosen while
            // displayedStopAction is null, and it then has no click action.
            when (
                composerAction(
                    draft = draft,
                    hasFiles = attachmentDraft.files.isNotEmpty(),
                    canStop = onStop != null,
                    pending = showPendingStop,
                    keepStopWithDraft = keepStopWithDraft,
                    sendEnabled = sendEnabled,
                )
            ) {
                // The plain send case. The button's enabled state comes straight from sendEnabled.
                ComposerAction.SEND -> ComposerButton(
                    label = "发送",
                    enabled = sendEnabled,
                    onClick = onSend,
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                }
                // A pending stop always gets a null click, whatever stopEnabled is.
                ComposerAction.PENDING_STOP -> StopButton(onClick = null)
                ComposerAction.STOP -> StopButton(onClick = displayedStopAction)
                // Stop and send both appear when composerAction returns this case, with stop
                // placed first.
                ComposerAction.SEND_AND_STOP -> {
                    StopButton(onClick = displayedStopAction)
                    ComposerButton(label = "发送", enabled = sendEnabled, onClick = onSend) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * The composer that the new-conversation and the conversation screen call. Above the frame it
 * shows planUnavailableMessage while the work-mode hint is open, otherwise disabledMessage; the
 * frame holds ConversationComposerContent. The model label row is as tall as one line of
 * "模型与推理" (at least 16dp) plus 7dp above and below, whatever label is shown.
 */
@Composable
fun ConversationComposer(
    text: String,
    onTextChange: (String) -> Unit,
    editable: Boolean,
    enabled: Boolean,
    modelLabel: ComposerModelLabel?,
    onModel: () -> Unit,
    onSend: () -> Unit,
    disabledMessage: String?,
    attachmentsEnabled: Boolean,
    attachments: AttachmentDraft,
    onAddAttachments: (List<Uri>) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    mode: ConversationMode?,
    planAvailable: Boolean,
    planUnavailableMessage: String?,
    onModeChange: () -> Unit,
    approvalMode: ApprovalMode?,
    onApproval: (() -> Unit)?,
    approvalSummary: String,
    onStop: (() -> Unit)? = null,
    stopEnabled: Boolean = true,
    showPendingStop: Boolean = false,
    keepStopWithDraft: Boolean = false,
    showMode: Boolean = true,
    showAttachmentPicker: Boolean = true,
) {
    val showModeHint = remember(mode, planAvailable, planUnavailableMessage) { mutableStateOf(false) }
    val typography = MaterialTheme.typography
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val modelStyle = typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
    val optionHeight = with(density) {
        textMeasurer.measure("模型与推理", modelStyle, softWrap = false, maxLines = 1)
            .size
            .height
            .coerceAtLeast(16.dp.roundToPx())
            .plus(7.dp.roundToPx() * 2)
            .toDp()
    }
    Column(modifier = composerInsets) {
        val hint = if (showModeHint.value) planUnavailableMessage else disabledMessage
        if (hint != null) Text(
            hint,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            color = amber,
            textAlign = TextAlign.End,
            style = typography.labelSmall,
        )
        ComposerFrame {
            ConversationComposerContent(
                showInput = editable,
                attachmentDraft = attachments,
                onRemoveAttachment = onRemoveAttachment,
                typography = typography,
                colors = colors,
                draft = text,
                onDraftChange = onTextChange,
                showAttachmentPicker = showAttachmentPicker,
                attachmentsSupported = attachmentsEnabled,
                onAttachments = onAddAttachments,
                onOpenApprovalMode = onApproval,
                approvalMode = approvalMode,
                approvalModeFallbackLabel = approvalSummary,
                showMode = showMode,
                mode = mode,
                canToggleMode = planAvailable,
                modeUnavailableMessage = planUnavailableMessage,
                onToggleMode = onModeChange,
                showModeHint = showModeHint,
                onStop = onStop,
                showPendingStop = showPendingStop,
                keepStopWithDraft = keepStopWithDraft,
                sendEnabled = enabled,
                onSend = onSend,
                modelLabel = modelLabel,
                onModels = onModel,
                density = density,
                optionHeight = optionHeight,
                textMeasurer = textMeasurer,
                modelStyle = modelStyle,
                stopEnabled = stopEnabled,
            )(this)
        }
    }
}
