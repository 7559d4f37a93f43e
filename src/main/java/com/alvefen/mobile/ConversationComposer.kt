/*
 * Builds the chat input area: a rounded frame holding an editable draft field, a row of model,
 * mode, approval and attachment controls, and a bottom-right action button. composerAction turns
 * the draft, stop and pending flags into one ComposerAction, and ConversationComposer maps that
 * value onto ComposerButton and StopButton, which share the same 48dp circle. composerModelLabel
 * turns a raw model name and effort into the text for the label row. The only local state is
 * showModeHint, which swaps the hint above the frame while the mode is locked. PendingComposerButton
 * draws the same frame with fixed placeholder text and a disabled button, with no input or
 * callbacks.
 */
package com.alvefen.mobile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Group 1 is the version: digits, optional dotted parts and an optional single letter. Group 2 is
 * everything after one or more dashes or spaces. Matching ignores case and must cover the whole
 * trimmed name.
 */
private val gptModelName = Regex("^gpt-(\\d+(?:\\.\\d+)*[a-z]?)(?:[- ]+(.+))?$", RegexOption.IGNORE_CASE)
internal val composerOptionShape = RoundedCornerShape(12.dp)
/**
 * These are the tool button's touch square and the drawn circle inside it. The 6dp difference
 * leaves 3dp of touch margin on each side of the circle.
 */
private val composerToolTouchSize = 42.dp
private val composerToolCircleSize = 36.dp
internal val modelLabelHorizontalPadding = 8.dp
internal val modelLabelSpacing = 4.dp
/**
 * Worked: 20 - (42 - 36) / 2 - 8 = 9dp. The 9dp start plus the 8dp inner padding puts the text
 * 17dp in, which is 20dp minus the tool button's 3dp margin.
 */
internal val modelLabelStartPadding = 20.dp - (composerToolTouchSize - composerToolCircleSize) / 2 - modelLabelHorizontalPadding
/**
 * PendingComposerButton repeats these margins inline, so any change here must be made in both
 * places.
 */
internal val composerInsets =
    Modifier
        .fillMaxWidth()
        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 6.dp)
/**
 * Both the editable field and the pending placeholder text use this, so the two frames size their
 * first line the same way. The 36dp minimum keeps an empty line from collapsing.
 */
internal val composerInputLine =
    Modifier
        .fillMaxWidth()
        .heightIn(min = 36.dp)
        .padding(start = 7.dp, top = 8.dp, end = 7.dp, bottom = 3.dp)

/** 决定发送位置显示发送还是停止。 */
internal fun composerAction(
    draft: String,
    hasFiles: Boolean,
    canStop: Boolean,
    pending: Boolean,
    keepStopWithDraft: Boolean = false,
    sendEnabled: Boolean = false,
): ComposerAction = when {
    // The keepStopWithDraft branches run before showStopAction, so a draft cannot replace the stop
    // button while a reply can be stopped. They are skipped when pending. Example: pending=false,
    // canStop=true, keepStopWithDraft=true and sendEnabled=true give SEND_AND_STOP; with
    // sendEnabled=false the result is STOP.
    !pending && canStop && keepStopWithDraft && sendEnabled -> ComposerAction.SEND_AND_STOP
    !pending && canStop && keepStopWithDraft -> ComposerAction.STOP
    // showStopAction gets canStop or pending as its stop flag. When it returns false, send wins;
    // only after that does pending choose PENDING_STOP over STOP.
    !showStopAction(draft, hasFiles, canStop || pending) -> ComposerAction.SEND
    pending -> ComposerAction.PENDING_STOP
    else -> ComposerAction.STOP
}

/**
 * Trims the name, treats blank as absent, rewrites names that match gptModelName and passes any
 * other name through unchanged. Example: "gpt-1.2b extra wide" gives version "1.2b" and variant
 * "extra wide", joined as "GPT-1.2b Extra wide". For "gpt-3" the unmatched variant group is empty,
 * so ifEmpty drops it and the result is "GPT-3".
 */
fun composerModelLabel(name: String?, effort: String?): ComposerModelLabel {
    val modelName = name
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { model ->
            gptModelName.matchEntire(model)?.destructured?.let { (version, variant) ->
                listOfNotNull(
                    "GPT-$version",
                    variant.ifEmpty { null }?.replaceFirstChar(Char::titlecase),
                ).joinToString(" ")
            } ?: model
        }
    // A null or blank effort is dropped before effortName is called.
    val effortLabel = effort?.takeIf(String::isNotBlank)?.let { effortName(it) }
    // When both parts are missing, a fixed placeholder becomes the model name with no effort, so
    // callers never receive a label whose fields are both null.
    if (modelName == null && effortLabel == null) {
        return ComposerModelLabel("模型与推理", null)
    }
    return ComposerModelLabel(modelName, effortLabel)
}

/**
 * Everything except showModeHint comes from the caller: draft, attachments, mode and approval state.
 * Each control reports back only through its callback. Some defaults depend on other parameters:
 * showModeLabel is true when canStop is true or a mode is set.
 */
@Composable
fun ConversationComposer(
    draft: String,
    onDraftChange: (String) -> Unit,
    canStop: Boolean,
    pending: Boolean,
    label: ComposerModelLabel?,
    onModels: () -> Unit,
    onSend: () -> Unit,
    modelHint: String?,
    hasFiles: Boolean,
    attachmentDraft: AttachmentDraft,
    onAttachments: (List<Uri>) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    mode: ConversationMode?,
    modeLocked: Boolean,
    modeHint: String? = null,
    onToggleMode: () -> Unit,
    onStop: (() -> Unit)? = null,
    sendEnabled: Boolean = false,
    showPendingStop: Boolean = false,
    keepStopWithDraft: Boolean = false,
    canStopExtra: Boolean = hasFiles,
    showModeLabel: Boolean = canStop || mode != null,
    approvalMode: ApprovalMode? = null,
    approvalHint: String? = null,
    onApproval: (() -> Unit)? = null,
    extraHint: String? = null,
) {
    // Keyed on mode, modeLocked and modeHint. A change to any of them resets the flag to false,
    // and the hint goes back to modelHint.
    var showModeHint by remember(mode, modeLocked, modeHint) { mutableStateOf(false) }
    val typography = MaterialTheme.typography
    val colors = MaterialTheme.colorScheme
    val labelTextStyle = typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // 模型标签高度：单行文字高度（至少 16dp）加上下各 7dp
    val labelMinHeight =
        with(density) { 16.dp.roundToPx() }
    val labelVerticalPadding =
        with(density) { 7.dp.roundToPx() }
    // The height is measured from a fixed string rather than the shown label, so the row height
    // stays the same whatever text is displayed. Example at density 2: a 38px text height is above
    // the 32px minimum and stays 38, then 2 × 14px is added for 66px, which is 33dp.
    val labelHeight
        = with(density) {
            measurer.measure("模型与推理", labelTextStyle, softWrap = false, maxLines = 1)
                .size
                .height
                .coerceAtLeast(labelMinHeight)
                .plus(labelVerticalPadding * 2)
                .toDp()
        }

    Column(
        modifier = composerInsets,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // While showModeHint is on, modeHint replaces modelHint. A null modeHint then shows no hint
        // at all; it does not fall back to modelHint.
        val hint =
            if (showModeHint) modeHint
            else
                modelHint
        if (hint != null) Text(
            hint,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            color = amber,
            textAlign = TextAlign.End,
            style = typography.labelSmall,
        )
        // This hint is shown in addition to the main hint, below it, in the muted colour.
        if (extraHint != null) Text(
            extraHint,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            color = muted,
            textAlign = TextAlign.End,
            style = typography.labelSmall,
        )
        ComposerFrame {
            // The field is fully controlled: it shows draft, and every edit goes through
            // onDraftChange. The caller must pass the new value back, or typing has no visible
            // effect.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier =
                composerInputLine,
                textStyle = typography.bodyLarge.copy(color = colors.onSurface),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn before inner(), so the cursor and text paint
                        // over it. It appears only for an exactly empty draft, not for one made of
                        // spaces.
                        if (draft.isEmpty()) Text("发消息…", color = colors.onSurfaceVariant, style = typography.bodyLarge)
                        inner()
                    }
                },
            )
            // 附件按钮放在文本框下一行
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes all the width the trailing buttons leave. Its maxWidth feeds the fit check
                // below.
                BoxWithConstraints(modifier = Modifier.weight(1f)) {
                    // When the mode is locked, the label names the mode instead of the model, and
                    // the click on it is disabled.
                    val text = if (modeLocked) "使用${mode?.label ?: "当前模式"}模式" else composerModelText(label)
                    // 标签放不下时只显示简短文字
                    val fits = remember(measurer, labelTextStyle, text, maxWidth) {
                        val textWidth = measurer.measure(text, labelTextStyle, softWrap = false, maxLines = 1)
                            .size
                            .width
                        with(density) {
                            textWidth + (modelLabelHorizontalPadding * 2 + modelLabelStartPadding).roundToPx() <= maxWidth.roundToPx()
                        }
                    }
                    // Clip comes before clickable so the press feedback keeps the rounded shape.
                    // The horizontal padding after clickable lies inside the touch area, but the
                    // start padding does not.
                    Row(
                        modifier = Modifier
                            .padding(start = modelLabelStartPadding)
                            .height(labelHeight)
                            .clip(composerOptionShape)
                            .clickable(enabled = !modeLocked, role = Role.Button, onClick = onModels)
                            .padding(horizontal = modelLabelHorizontalPadding),
                        horizontalArrangement = Arrangement.spacedBy(modelLabelSpacing),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (fits) text else "模型",
                            color = colors.onSurfaceVariant,
                            style = labelTextStyle,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }

                if (showModeLabel) {
                    // 模式锁定时点击只切换提示
                    ComposerModeButton(
                        label = "选择交互模式：${mode?.label ?: "当前"}",
                        icon = when (mode) {
                            ConversationMode.EXECUTE -> R.drawable.chat_text
                            // A null mode shares the PLAN icon, and its description uses a
                            // generic word instead of a mode label.
                            ConversationMode.PLAN, null -> R.drawable.list_checks
                        },
                        tint = colors.onSurfaceVariant,
                        onClick = { if (modeLocked) showModeHint = !showModeHint else onToggleMode() },
                    )
                }
                // Shown only when approvalMode is set. approvalHint takes priority over the mode's own
                // label in the description. The button is disabled while pending or when
                // onApproval is null.
                approvalMode?.let { current ->
                    ComposerModeButton(
                        label = "执行权限：${approvalHint ?: current.label}",
                        icon = when (current) {
                            ApprovalMode.REQUEST -> R.drawable.shield_check
                            ApprovalMode.AUTO -> R.drawable.shield_user
                            ApprovalMode.FULL -> R.drawable.robot
                        }, tint = when {
                            // FULL keeps the warn tint even while pending, because its branch is
                            // checked first.
                            current == ApprovalMode.FULL -> warn
                            pending -> muted
                            else -> colors.onSurfaceVariant
                        }, enabled = !pending && onApproval != null, onClick = onApproval ?: {}
                    )
                }
                // The attachment picker is always present, whatever the mode or pending state.
                AttachmentPicker(onAttachments)
            }
            // This check uses attachmentDraft.files, not the hasFiles parameter, which only
            // feeds composerAction.
            if (attachmentDraft.files.isNotEmpty()) DraftAttachmentStrip(
                attachmentDraft, onRemoveAttachment
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // SEND_AND_STOP puts the stop button to the left of send. PENDING_STOP shows a
                // disabled send unless showPendingStop is set; in that case it shows a stop button
                // with a null handler, so the button is disabled. STOP uses onStop and is disabled
                // when onStop is null.
                val action =
                    composerAction(draft, hasFiles, canStop, pending, keepStopWithDraft, sendEnabled)
                if (action == ComposerAction.SEND || action == ComposerAction.SEND_AND_STOP) {
                    // 带草稿可停止时，停止与发送并排显示
                    if (action == ComposerAction.SEND_AND_STOP) StopButton(onStop)
                    ComposerButton("发送", sendEnabled, onSend) { SendArrow(it) }
                } else if (action == ComposerAction.PENDING_STOP && !showPendingStop) {
                    ComposerButton("发送", false, {}) { SendArrow(it) }
                } else {
                    StopButton(onStop.takeUnless { action == ComposerAction.PENDING_STOP })
                }
            }
        }
    }
}

/**
 * Draws a tinted drawable icon inside a ComposerToolButton. The icon has no description of its own
 * because the label on the touch box supplies it.
 */
@Composable
internal fun ComposerModeButton(
    label: String,
    icon: Int,
    tint: androidx.compose.ui.graphics.Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    ComposerToolButton(
        label = label,
        enabled = enabled,
        onClick = onClick,
    ) { iconModifier ->
        Icon(
            painterResource(icon),
            null,
            modifier = iconModifier,
            tint = tint
        )
    }
}

/** 工具按钮表面维持 36dp 窄壳，但触控区至少 42dp。 */
@Composable
fun ComposerToolButton(
    label: String,
    enabled: Boolean,
    background: androidx.compose.ui.graphics.Color = paper,
    onClick: () -> Unit,
    icon: @Composable (Modifier) -> Unit,
) {
    val shape = CircleShape
    val interactionSource = remember { MutableInteractionSource() }
    // Content below sees a ViewConfiguration that delegates everything to the ambient one except
    // minimumTouchTargetSize, which is fixed at 42dp. It is remembered per baseConfig, so the
    // object is rebuilt only when that changes.
    val baseConfig = LocalViewConfiguration.current
    val compactConfig = remember(baseConfig) { object : ViewConfiguration by baseConfig {
        override val minimumTouchTargetSize = DpSize(
            composerToolTouchSize,
            composerToolTouchSize,
        )
    } }
    CompositionLocalProvider(LocalViewConfiguration provides compactConfig) {
        // The outer 42dp box holds the semantics and the click but draws no indication. The shared
        // interactionSource sends presses to the inner 36dp circle, so the ripple stays inside the
        // visible circle.
        val semanticModifier = Modifier.size(composerToolTouchSize).clip(shape).semantics {
            contentDescription = label
        }.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        Box(
            semanticModifier,
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(composerToolCircleSize)
                    .clip(shape)
                    .background(background)
                    .indication(interactionSource, ripple()),
                contentAlignment = Alignment.Center,
            ) { icon(Modifier.size(18.dp)) }
        }
    }
}

/**
 * Opens the system picker for any number of files; the chosen content:// URIs go to
 * onAttachments, and a cancelled pick reports nothing.
 */
@Composable
internal fun AttachmentPicker(onAttachments: (List<Uri>) -> Unit, enabled: Boolean = true) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onAttachments(uris)
    }
    ComposerToolButton(
        label = "添加附件",
        enabled = enabled,
        onClick = { launcher.launch("*/*") },
    ) { conversationComposerAddIcon(if (enabled) MaterialTheme.colorScheme.onSurfaceVariant else muted.copy(alpha = 0.4f)) }
}

/**
 * The draft's attachments, one row each with a remove button (disabled while the draft is being
 * restored), then the preparing line and the draft's error.
 */
@Composable
internal fun DraftAttachmentStrip(attachmentDraft: AttachmentDraft, onRemoveAttachment: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        attachmentDraft.files.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                AttachmentLabel(file.info, file.thumbnail, Modifier.weight(1f))
                IconButton(
                    onClick = { onRemoveAttachment(file.info.id) },
                    enabled = !attachmentDraft.restoring,
                ) { Icon(Icons.Default.Close, "移除附件", tint = muted, modifier = Modifier.size(18.dp)) }
            }
        }
        if (attachmentDraft.preparing) Text("正在准备附件…", color = muted, style = MaterialTheme.typography.labelSmall)
        attachmentDraft.error?.let { Text(it, color = warn, style = MaterialTheme.typography.labelSmall) }
    }
}

/** The label row's text: name and effort joined by a space. */
private fun composerModelText(label: ComposerModelLabel?): String =
    listOfNotNull(label?.name, label?.level).joinToString(" ").ifEmpty { "模型与推理" }

/**
 * One 22dp shape drives both the clip and the border, so the background and the 1dp outline follow
 * the same edge. Bottom padding is 3dp, against 8dp on the other sides.
 */
@Composable
internal fun ComposerFrame(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(white)
            .border(1.dp, line, RoundedCornerShape(22.dp))
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 3.dp), content = content
    )
}

/**
 * Draws a 48dp touch circle with a 36dp filled disc. enabled picks both the disc colour and the
 * colour passed to icon, so icons must draw in the colour they are given to match the button
 * state.
 */
@Composable
internal fun ComposerButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    icon: @Composable (androidx.compose.ui.graphics.Color) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = CircleShape
    Box(
        Modifier
            .size(48.dp)
            .clip(shape)
            .semantics {
                contentDescription = label
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .background(
                    if (enabled) colors.primary else colors.surfaceVariant, shape
                ),
            contentAlignment = Alignment.Center,
        ) { icon(if (enabled) colors.onPrimary else muted) }
    }
}

/**
 * Draws three round-capped 2dp strokes from one apex at half width and 20% height: a shaft down to
 * 82%, and two arms out to 22% and 78% width at 48% height. At 21dp and density 2 (42px) the apex
 * sits at (21, 8.4)px.
 */
@Composable
private fun SendArrow(color: androidx.compose.ui.graphics.Color) {
    Canvas(Modifier.size(21.dp)) {
        val stroke = 2.dp.toPx()
        drawLine(color, Offset(size.width * .50f, size.height * .20f), Offset(size.width * .50f, size.height * .82f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * .50f, size.height * .20f), Offset(size.width * .22f, size.height * .48f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * .50f, size.height * .20f), Offset(size.width * .78f, size.height * .48f), stroke, StrokeCap.Round)
    }
}

/**
 * A null handler disables the button, greys it and installs a no-op click. The icon is a 9dp
 * rounded square in the colour ComposerButton chooses.
 */
@Composable
internal fun StopButton(onClick: (() -> Unit)?) {
    ComposerButton("停止当前回复", enabled = onClick != null, onClick = onClick ?: {}, icon = {
        Box(
            Modifier
                .size(9.dp)
                .background(it, RoundedCornerShape(2.dp))
        )
    })
}

/**
 * Repeats ConversationComposer's frame and margins, with no controls row. showPendingStop chooses
 * a disabled stop button over a disabled send, the same choice ConversationComposer makes for
 * PENDING_STOP.
 */
@Composable
fun PendingComposerButton(showPendingStop: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ComposerFrame {
            // This is plain Text rather than a field, so nothing can be typed. composerInputLine
            // gives it the same padding and minimum height as the editable line.
            Text(
                "发消息…",
                modifier = composerInputLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                if (showPendingStop) StopButton(null)
                else ComposerButton(
                    "发送", enabled = false, onClick = {},
                    icon = { SendArrow(it) }
                )
            }
        }
    }
}
