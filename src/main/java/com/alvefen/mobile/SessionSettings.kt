/*
 * Builds the bottom sheet for choosing a conversation's approval mode, and checks a
 * new-conversation draft against what the host can create. ApprovalModeSheet picks a subtitle from
 * the settings, creation and pending state, then draws one ApprovalModeRow for every ApprovalMode
 * entry inside ModeSheet. Each row works out its text, colors and an animated fill level and
 * passes them to ModeChoiceCard, which draws the card and sends taps back through onSelect. While
 * a change is pending, every row is disabled and only the pending row's fill grows slowly.
 */
package com.alvefen.mobile

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvefen.shared.CreationCapabilities

/**
 * Used for the FULL mode's label and icon tint, and kept even when that mode is selected.
 */
val FullAccessInk = Color(0xFF9B3E17)

/**
 * Flattens the draft into wire strings and id lists and returns whatever capabilities.problem
 * returns. By default, PLAN is always sent as the requested mode, while other modes are sent only
 * when capabilities.allowsMode is true. For example, an EXECUTE draft with allowsMode false passes
 * null. The effort list comes from the chosen model and is empty when that model id is not in
 * models.
 */
fun NewConversationDraft.creationProblem(
    capabilities: CreationCapabilities,
    models: List<Model>,
    approvals: Set<ApprovalMode>,
    requestedMode: String? = if (mode == ConversationMode.PLAN || capabilities.allowsMode) mode.wire else null,
): String? = capabilities.problem(
    attachments.files.isNotEmpty(),
    choice.model,
    choice.effort,
    requestedMode,
    approvalMode?.wire,
    models.map { it.id },
    models.firstOrNull { it.id == choice.model }?.efforts ?: emptyList(),
    approvals.map { it.wire },
)

/**
 * The when has no else, so any new ConversationMode value needs its own branch here before this
 * compiles.
 */
val ConversationMode.icon: Int
    get() = when (this) {
        ConversationMode.EXECUTE -> R.drawable.ic_mode_execute
        ConversationMode.PLAN -> R.drawable.ic_mode_plan
    }

@Composable
fun ApprovalModeSheet(
    settings: ApprovalSettings?,
    enabled: Boolean,
    creating: Boolean,
    pending: ApprovalMode? = null,
    error: String? = null,
    onSelect: (ApprovalMode) -> Unit,
    onDismiss: () -> Unit,
    deepSeek: Boolean = false,
) {
    val current = settings?.current
    // Stale means that, during creation, the stored choice is no longer among the options the host
    // offers.
    val stale = creating && settings != null && current != null && current !in settings.options
    // The first matching branch wins, so the order matters. Stale is checked before anything else.
    // When creating, a null current yields the default-settings text even if options is empty.
    ModeSheet(
        subtitle = when {
            stale -> "所选模式已不可用，点选该档可清除。"
            settings == null -> "当前主机未提供手机审批模式切换。"
            creating && current == null -> "未选择时使用 AlveFen 的默认审批设置。"
            creating -> "从首条消息起生效，仅限此会话"
            current == null -> "当前模式未知 · 仅对当前会话生效"
            settings.options.isEmpty() -> "可在当前会话所属的电脑窗口查看设置。"
            else -> "仅对当前会话生效"
        },
        onDismiss = onDismiss,
    ) {
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Every entry is drawn whether or not the host offers it. A row is tappable only when
            // the sheet is enabled, nothing is pending, and the mode is offered or, during
            // creation, is the current choice. That last case lets a stale choice be tapped to
            // clear it, as the subtitle says. During creation, animate is false, so fills snap.
            ApprovalMode.entries.forEach { mode ->
                ApprovalModeRow(
                    mode = mode,
                    state = ApprovalRowState.resolve(mode, settings?.current, pending),
                    available = enabled && pending == null && (settings?.options?.contains(mode) == true
                        || (creating && settings?.current == mode)),
                    animate = !creating,
                    deepSeek = deepSeek,
                    onSelect = { onSelect(mode) },
                )
            }
        }

        // An error appears below the rows and does not replace them.
        error?.let { Notice(it) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeSheet(
    subtitle: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = white,
        contentColor = ink,
        scrimColor = Color(0x60152542),
        dragHandle = { Box(Modifier) {} },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 63.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 4.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        "审批模式",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        fontSize = 11.sp,
                        letterSpacing = 0.sp,
                    )
                }
                // The close button calls the same onDismiss as a scrim tap or a swipe-down.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "关闭")
                }
            }
            content()
        }
    }
}

@Composable
private fun ApprovalModeRow(
    mode: ApprovalMode,
    state: ApprovalRowState,
    available: Boolean,
    animate: Boolean,
    deepSeek: Boolean,
    onSelect: () -> Unit,
) {
    val selected = state == ApprovalRowState.SELECTED
    val pending = state == ApprovalRowState.PENDING
    // The fill animates toward state.fillTarget. It snaps when animation is off, takes 1100 ms
    // toward a pending target, and takes 150 ms for every other change.
    val fill by animateFloatAsState(
        targetValue = state.fillTarget,
        animationSpec = when {
            !animate -> snap()
            pending -> tween(durationMillis = 1100, easing = LinearOutSlowInEasing)
            else -> tween(durationMillis = 150, easing = LinearOutSlowInEasing)
        },
        label = "approvalModeFill",
    )
    // The check mark appears only once a selected row's fill has reached the SELECTED target, so
    // it shows at the end of the fill animation rather than the start. With snap, that happens at
    // once.
    val checked = selected && fill >= ApprovalRowState.SELECTED.fillTarget
    // When the flag is set, AUTO gets its own label and detail, and REQUEST gets its own detail,
    // further down.
    val autoLabel = deepSeek && mode == ApprovalMode.AUTO
    val labelColor = when {
        mode == ApprovalMode.FULL -> FullAccessInk
        selected -> accentInk
        else -> ink
    }
    ModeChoiceCard(
        label = if (autoLabel) "自动审查 · 完全访问" else mode.label,
        detail = when {
            autoLabel -> "Harness 自动审查。放行的工具以完全访问权限执行。"
            deepSeek && mode == ApprovalMode.REQUEST -> "按 Harness 的工作区与人工审批策略运行。"
            else -> mode.detail
        },
        icon = mode.icon,
        selected = selected,
        available = available,
        minHeight = 72.dp,
        labelColor = labelColor,
        detailColor = if (mode == ApprovalMode.FULL) Color(0xFF804728) else muted,
        iconColor = when {
            mode == ApprovalMode.FULL -> labelColor
            selected -> accentInk
            else -> muted
        },
        iconBackground = if (mode == ApprovalMode.FULL) Color(0xFFFFEEE2) else modeIconFill(selected),
        compact = true,
        fillProgress = { fill },
        modifier = if (pending) Modifier.semantics { stateDescription = "正在切换" }
        else Modifier,
        onClick = onSelect,
    ) {
        // This is a 15 dp radio indicator: a filled accent circle with a check when checked, and
        // an outlined ring otherwise.
        Box(
            modifier = Modifier
                .size(15.dp)
                .then(
                    if (checked) {
                        Modifier.background(accentInk, CircleShape)
                    } else {
                        Modifier.border(1.dp, Color(0xFFA4AEC0), CircleShape)
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    tint = white,
                    modifier = Modifier.size(11.dp),
                )
            }
        }
    }
}

/**
 * This is the icon background for every mode except FULL, which uses its own fixed tint.
 */
private fun modeIconFill(selected: Boolean): Color =
    if (selected) Color(0xFFDDE6FF) else paper

/**
 * Draws a rounded card that can be selected and has a left-to-right tint fill. fillProgress is a
 * lambda read inside drawBehind, so a changing fill only redraws the card instead of recomposing
 * it.
 */
@Composable
private fun ModeChoiceCard(
    label: String,
    detail: String,
    icon: Int,
    selected: Boolean,
    available: Boolean,
    minHeight: Dp,
    labelColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detailColor: Color = muted,
    iconColor: Color = if (selected) accentInk else muted,
    iconBackground: Color = modeIconFill(selected),
    compact: Boolean = false,
    fillProgress: () -> Float = { if (selected) 1f else 0f },
    indicator: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(13.dp)
    // Clip comes before background and drawBehind, so both the white base and the tint follow the
    // rounded corners. The tint sits over the white base and under the border and content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shape)
            .background(white)
            .drawBehind {
                // The tint covers this fraction of the width from the left. For example, a 300 px
                // card at fill 0.5 gets 150 px of tint, and at fill 0 nothing is drawn.
                val filledWidth = size.width * fillProgress()
                if (filledWidth > 0f) {
                    drawRect(accentTint, size = size.copy(width = filledWidth))
                }
            }
            .border(1.dp, if (selected) Color(0xFFCFDBFF) else line, shape)
            .selectable(
                selected = selected,
                enabled = available,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 13.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(iconBackground, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                tint = iconColor,
                modifier = Modifier.size(20.dp),
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                label,
                style = MaterialTheme.typography.bodyMedium,
                color = labelColor,
                letterSpacing = 0.sp,
            )
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall,
                color = detailColor,
                fontSize = if (compact) 11.sp else 12.sp,
                letterSpacing = 0.sp,
            )
        }
        // The indicator slot sits at the trailing edge. The approval rows place their radio circle
        // here.
        indicator()
    }
}
