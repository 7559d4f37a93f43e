/*
 * Holds the small building blocks that many screens share: the notice strip, the brand logo, the
 * loading hint, the bottom sheet frame, the primary button, the status pill, the dropdown choice
 * field, the attachment label with its upload controls, and the model settings sheet. Each piece
 * draws only what its parameters describe and reports taps back through callbacks, so the screens
 * keep all state and all data.
 */
package com.alvefen.mobile

import android.graphics.Bitmap
import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A tinted strip for errors and hints. The close button appears only when onDismiss is passed.
 */
@Composable
fun Notice(message: String, modifier: Modifier = Modifier, onDismiss: (() -> Unit)? = null) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(amberLight, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 10.dp, end = if (onDismiss == null) 14.dp else 2.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, Modifier.weight(1f), color = ink, style = MaterialTheme.typography.bodyMedium)
        if (onDismiss != null) {
            IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = muted, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * The brand mark at size by size dp, with corners rounded in proportion to the size.
 */
@Composable
fun Logo(size: Int) {
    Image(
        painter = painterResource(R.drawable.alvefen_brand),
        contentDescription = null,
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.22f).dp)),
    )
}

@Composable
fun LoadingHint(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = accentInk, strokeWidth = 2.dp)
        Text(message, color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A full-height bottom sheet with a title row, an optional subtitle and a scrolling column for
 * content. While dismissEnabled is false, swiping down, tapping the scrim, back and the close
 * button all leave the sheet open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlveFenSheet(
    title: String,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    dismissEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The state is remembered once, so the hide check reads the latest flag through this holder.
    val canDismiss by rememberUpdatedState(dismissEnabled)
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || canDismiss },
    )
    ModalBottomSheet(
        onDismissRequest = { if (canDismiss) onDismiss() },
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
            verticalArrangement = Arrangement.spacedBy(12.dp),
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
                        .padding(top = 4.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = muted) }
                }
                IconButton(onClick = onDismiss, enabled = dismissEnabled, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "关闭")
                }
            }
            content()
        }
    }
}

/**
 * The filled accent button for a screen's main action; an icon, when passed, follows the text.
 */
@Composable
fun AlveFenPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accentInk,
            contentColor = white,
            disabledContainerColor = line,
            disabledContentColor = muted,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight(650))
        if (icon != null) {
            Spacer(Modifier.width(8.dp))
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * The status label with a dot, in the same colours as the dashboard rows: WAITING, COMPLETED and
 * AVAILABLE in forest, RUNNING in amber, every other status in muted.
 */
@Composable
fun StatusPill(status: Status) {
    val color = when (status) {
        Status.WAITING, Status.COMPLETED, Status.AVAILABLE -> forest
        Status.RUNNING -> amber
        else -> muted
    }
    Row(
        modifier = Modifier
            .background(white, RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        Text(status.label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A labelled dropdown: ChoiceFieldContent draws the field, and its menu lists options as
 * (value, label) pairs through ChoiceFieldOptions, as wide as the field. Picking a row closes the
 * menu and passes that row's value to onSelect.
 */
@Composable
fun ChoiceField(
    label: String,
    current: String,
    selected: String?,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    icon: ImageVector?,
    onSelect: (String) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    val anchorWidth = remember { mutableIntStateOf(0) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = muted, style = MaterialTheme.typography.labelMedium)
        Box {
            ChoiceFieldContent(48f, label, enabled, expanded, 12f, 14f, anchorWidth, icon, accentInk, current, icon != null)()
            DropdownMenu(
                expanded = expanded.value && enabled,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.width(with(LocalDensity.current) { anchorWidth.intValue.toDp() }),
                shape = RoundedCornerShape(12.dp),
                containerColor = white,
                border = BorderStroke(1.dp, menuBorder),
            ) {
                // The menu scrolls by itself, so the option list gets a bounded height for its own
                // scroll.
                Box(Modifier.heightIn(max = 320.dp)) {
                    ChoiceFieldOptions(options, selected.orEmpty(), expanded, onSelect, 10.dp, accentInk, FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * An attachment's thumbnail (or a file or photo icon when there is none), name and size.
 */
@Composable
internal fun AttachmentLabel(attachment: AttachmentInfo, preview: Bitmap?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (preview != null) {
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = attachment.name,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                painterResource(if (attachment.isImage) R.drawable.ic_attachment_photo else R.drawable.ic_attachment_file),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = muted,
            )
        }
        Column(Modifier.weight(1f, fill = false)) {
            Text(
                attachment.name,
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (attachment.sizeKnown) {
                Text(
                    Formatter.formatShortFileSize(LocalContext.current, attachment.size),
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Upload progress of a message's attachments, as uploaded bytes over their summed sizes, with
 * retry (offered after a failed or interrupted upload, enabled only when canRetry) and cancel.
 */
@Composable
fun AttachmentUploadControls(
    message: OutgoingMessage,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (message.status == DeliveryStatus.UPLOADING) {
            val total = message.attachments.sumOf { it.size }
            if (total > 0) {
                val progress = (message.uploadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth(), color = accentInk)
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = accentInk)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                message.error ?: message.status.label,
                Modifier.weight(1f),
                color = if (message.status == DeliveryStatus.UPLOAD_FAILED) warn else muted,
                style = MaterialTheme.typography.labelSmall,
            )
            if (message.status == DeliveryStatus.UPLOAD_FAILED || message.status == DeliveryStatus.UPLOAD_WAITING ||
                message.retryAttachmentSend
            ) {
                TextButton(onClick = onRetry, enabled = canRetry) { Text("重试") }
            }
            TextButton(onClick = onCancel) { Text("取消") }
        }
    }
}

/**
 * The model and effort sheet. modelSource is the session whose current model and effort the
 * choice starts from (null for a new conversation); while reloading holds a sent message whose
 * reply is still pending, the choice cannot change. selection is the choice made so far.
 */
@Composable
fun ModelSettingsSheet(
    models: List<Model>,
    reloading: OutgoingMessage?,
    modelSource: Session?,
    selection: ModelChoice,
    enabled: Boolean,
    onSelect: (ModelChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    val currentModel = modelSource?.model.orEmpty()
    val currentEffort = modelSource?.effort.orEmpty()
    val selectedModel = rememberSaveable { mutableStateOf(selection.model ?: currentModel) }
    val selectedEffort = rememberSaveable { mutableStateOf(selection.effort ?: currentEffort) }
    AlveFenSheet(
        title = "模型与推理",
        onDismiss = onDismiss,
        subtitle = if (modelSource == null) "从首条消息起生效，仅限此会话" else "从下一条消息起生效",
    ) {
        with(
            ModelSettingsSheetContent(
                enabled && reloading == null,
                reloading != null,
                models,
                selection,
                currentModel,
                currentEffort,
                selectedModel,
                selectedEffort,
                onDismiss,
                onSelect,
            ),
        ) { Content() }
    }
}

/**
 * Model and effort fields, then the confirm button. A model or effort equal to the current one is
 * passed as null, so confirming an unchanged pick asks for no change.
 */
@Composable
internal fun ModelSettingsSheetBody(
    selectable: Boolean,
    waitingForReply: Boolean,
    models: List<Model>,
    choice: ModelChoice,
    currentModel: String,
    currentEffort: String,
    selectedModel: MutableState<String>,
    selectedEffort: MutableState<String>,
    onDismiss: () -> Unit,
    onChoice: (ModelChoice) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val model = models.firstOrNull { it.id == selectedModel.value }
        if (models.isEmpty()) {
            Text("暂无可选模型。", color = muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            ChoiceField(
                "模型",
                model?.name ?: selectedModel.value.ifEmpty { "默认模型" },
                selectedModel.value,
                models.map { it.id to it.name },
                selectable,
                null,
            ) { id ->
                selectedModel.value = id
                // An effort the new model does not list is cleared.
                if (selectedEffort.value !in models.first { it.id == id }.efforts) selectedEffort.value = ""
            }
        }
        val efforts = model?.efforts.orEmpty()
        if (efforts.isNotEmpty()) {
            ChoiceField(
                "推理强度",
                selectedEffort.value.takeIf(String::isNotEmpty)?.let(::effortName) ?: "默认",
                selectedEffort.value,
                efforts.map { it to effortName(it) },
                selectable,
                null,
            ) { selectedEffort.value = it }
        }
        if (waitingForReply) {
            Text("当前回复结束后才能更改模型与推理。", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        val next = ModelChoice(
            selectedModel.value.takeIf { it.isNotEmpty() && it != currentModel },
            selectedEffort.value.takeIf { it.isNotEmpty() && it != currentEffort },
        )
        AlveFenPrimaryButton(
            text = "确定",
            onClick = {
                if (next != choice) onChoice(next)
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectable,
        )
    }
}
