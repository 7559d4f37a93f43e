/*
 * Shows one file's diff in a full-screen dialog. FileDiffPage runs the suspend loader inside a
 * LaunchedEffect, keeps the result or read error in Compose state, and picks a message or the diff
 * list from that state. diffContent turns the patches into lazy list items. Every hunk header and
 * source line is drawn by DiffLineLayout, which puts line-number gutters either beside the text or
 * stacked above it, based on the DiffGutters value worked out from the viewport width. Only text
 * lines can be selected, because the gutters and buttons are wrapped in DisableSelection.
 */
package com.alvefen.mobile

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

// Loads the diff whenever support changes or the user asks for a retry.
@Composable
internal fun FileDiffPage(
    path: String,
    supported: Boolean,
    onLoad: suspend () -> FileDiffResult,
    onClose: () -> Unit,
) {
    // Both error and result are keyed on supported, so switching support on or off starts again
    // from the loading state. attempt is not keyed, so it only ever counts up.
    var error by remember(supported) { mutableStateOf<String?>(null) }
    var result by remember(supported) { mutableStateOf<FileDiffResult?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // The effect reads the newest onLoad through this state, so a new lambda from the caller
    // doesn't restart loading.
    val currentLoad by rememberUpdatedState(onLoad)
    // The effect restarts when supported changes or when a retry bumps attempt, and Compose
    // cancels the coroutine that was running before.
    LaunchedEffect(supported, attempt) {
        if (!supported) return@LaunchedEffect
        // Clearing the error first lets the when below fall through to the loading message while a
        // retry runs.
        error = null
        try {
            val loaded = currentLoad()
            // A load that finishes after its effect was cancelled throws here instead of writing a
            // stale result.
            coroutineContext.ensureActive()
            result = loaded
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine teardown isn't turned into an error message.
            // Only FileDiffReadError is caught, and any other exception propagates.
            throw e
        } catch (e: FileDiffReadError) {
            coroutineContext.ensureActive()
            // A read error with a null message falls back to a fixed generic text.
            error = e.message ?: "暂时无法读取文件差异。"
        }
    }
    // This is null while loading, after an error, or when the result is Unavailable.
    val available = result as? FileDiffResult.Available
    // Only a diff with at least one text hunk can be copied.
    val textDiff = available?.takeIf { diff -> diff.patches.any { it.hunks.isNotEmpty() } }
    // Widest line number across all hunks, used to size the gutters.
    val digits = remember(available) {
        // For each hunk, the end number is the last line that carries that side's number, or the
        // hunk's start when no line does. For example, old end 103 and new end 1004 give 4 digits.
        // No patches, or a patch with no hunks, falls back to 1.
        available?.patches.orEmpty().maxOfOrNull { patch ->
            patch.hunks.maxOfOrNull { hunk ->
                val oldEnd = hunk.lines.lastOrNull { it.oldNumber != null }?.oldNumber ?: hunk.oldStart
                val newEnd = hunk.lines.lastOrNull { it.newNumber != null }?.newNumber ?: hunk.newStart
                maxOf(oldEnd, newEnd).toString().length
            } ?: 1
        } ?: 1
    }
    // The context is captured during composition so the copy lambda can reach the clipboard
    // service later.
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Back still closes through onDismissRequest, but a tap outside does not. The dialog fills the
    // screen and draws behind the system bars, so safeDrawingPadding below keeps the content clear
    // of them.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .safeDrawingPadding(),
        ) {
            // When there is no text hunk, onCopy is null and the header shows no copy action.
            FileDiffHeader(
                onClose = onClose,
                onCopy = textDiff?.let {
                    {
                        // If the clipboard service can't be found, the safe call makes the copy
                        // quietly do nothing.
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                            ClipData.newPlainText("文件差异", it.copyText()),
                        )
                    }
                },
            )
            HorizontalDivider()
            // These delegated state values are copied into locals so the when branches can
            // smart-cast them.
            val loaded = result
            val loadError = error
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Order matters here: an unsupported client wins over everything, and an error
                // wins over the loading and result states.
                when {
                    !supported -> DiffMessage(fileDiffUnsupportedReason)
                    // Retry only bumps attempt, and that restarts the LaunchedEffect above.
                    loadError != null -> DiffMessage(loadError, onRetry = { attempt += 1 })
                    loaded == null -> DiffMessage("正在读取文件差异。", loading = true)
                    loaded is FileDiffResult.Unavailable -> DiffMessage(loaded.reason.message)
                    loaded is FileDiffResult.Available -> {
                        // The gutter layout is taken from the width this BoxWithConstraints
                        // allows, the line-number digit count, and the user's font scale.
                        val gutters = DiffGutters.forViewport(maxWidth, digits, LocalDensity.current.fontScale)
                        // Selection covers the whole list, so the path and the line text can be
                        // selected across items.
                        SelectionContainer {
                            LazyColumn(Modifier.fillMaxSize()) {
                                item(contentType = "path") {
                                    Text(
                                        path,
                                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                                        color = colors.onSurfaceVariant,
                                        fontFamily = FontFamily.Monospace,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                diffContent(loaded, gutters)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the dialog's top bar with a back button, a title, and an optional copy action. It switches
 * to a compact layout when the copy label won't fit.
 */
@Composable
private fun FileDiffHeader(onClose: () -> Unit, onCopy: (() -> Unit)?) {
    val typography = MaterialTheme.typography
    // When the title and the copy label don't fit side by side, the title shrinks and the copy
    // action becomes an icon button.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val title = "文件差异"
        val copy = "复制差异"
        // The width needed is the measured title plus the measured copy label plus a fixed 84 dp.
        // For example, 96 + 72 + 84 = 252 dp, which goes compact on a 240 dp bar.
        val neededWidth = with(density) {
            measurer.measure(title, typography.titleLarge, softWrap = false, maxLines = 1).size.width.toDp() +
                measurer.measure(copy, typography.labelLarge, softWrap = false, maxLines = 1).size.width.toDp() +
                84.dp
        }
        // Without a copy action there is nothing to shrink for, so the full title style is kept.
        val compact = onCopy != null && neededWidth > maxWidth
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "关闭") }
            Text(
                title,
                modifier = Modifier.weight(1f).semantics { heading() },
                style = if (compact) typography.titleMedium else typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (onCopy != null) {
                if (compact) {
                    // The icon has no description of its own, so the button carries the copy label
                    // for screen readers.
                    IconButton(onClick = onCopy, modifier = Modifier.semantics { contentDescription = copy }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = null)
                    }
                } else {
                    TextButton(onClick = onCopy) { Text(copy) }
                }
            }
        }
    }
}

/**
 * Shows centred status text, with an optional spinner and an optional retry button. Polite
 * live-region semantics make changes to the text get announced.
 */
@Composable
internal fun DiffMessage(message: String, loading: Boolean = false, onRetry: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        Text(
            message,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        if (onRetry != null) {
            // This keeps the retry label out of text selection when the message sits inside a
            // SelectionContainer.
            DisableSelection {
                OutlinedButton(onClick = onRetry) { Text("重新尝试") }
            }
        }
    }
}

/**
 * This when has no else branch, so every new unavailable reason has to get a message here.
 */
internal const val fileDiffUnsupportedReason = "请更新电脑端应用后再查看文件差异。"

internal val FileDiffUnavailableReason.message: String
    get() = when (this) {
        FileDiffUnavailableReason.MISSING -> "电脑没有保存此文件在本轮的文本差异。"
        FileDiffUnavailableReason.BINARY -> "这是二进制文件，无法显示文本差异。"
        FileDiffUnavailableReason.TOO_LARGE -> "此文件的差异超出传输上限。"
        FileDiffUnavailableReason.RESTRICTED -> "此项目只共享历史对话，文件对比需要在电脑上共享该项目。"
    }

private val FileDiffPatchKind.label: String
    get() = when (this) {
        FileDiffPatchKind.ADD -> "新增文件"
        FileDiffPatchKind.DELETE -> "删除文件"
        FileDiffPatchKind.UPDATE -> "修改文件"
        FileDiffPatchKind.RENAME -> "重命名文件"
    }

/**
 * Emits the list items in a fixed order: an optional warning, an empty notice, then for each patch
 * a summary item followed by one item per hunk header and one per line. The contentType values let
 * LazyColumn reuse rows of the same kind.
 */
private fun LazyListScope.diffContent(result: FileDiffResult.Available, gutters: DiffGutters) {
    // The truncated and incomplete flags are independent, and when both are set they get one
    // combined warning instead of two.
    val warning = when {
        result.truncated && result.incomplete -> "电脑仅保存了部分改动，且显示内容受传输上限限制。"
        result.truncated -> "差异超出传输上限，此处仅显示部分内容。"
        result.incomplete -> "电脑仅保存了部分改动，此处显示已记录的内容。"
        else -> null
    }
    if (warning != null) {
        item(contentType = "warning") {
            Text(
                warning,
                Modifier.fillMaxWidth().background(amberLight)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = amber,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The warning above can still show even when there are no patches.
    if (result.patches.isEmpty()) {
        item {
            DiffMessage("这一轮没有记录到文本改动。")
        }
    }
    // A patch's summary still shows when it has no hunks, and then it carries a note that there
    // are no text lines.
    result.patches.forEach { patch ->
        item(contentType = "patch") {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(patch.kind.label, Modifier.semantics { heading() }, style = MaterialTheme.typography.labelLarge)
                patch.oldPath?.let {
                    Text(
                        "原路径 $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (patch.hunks.isEmpty()) {
                    Text(
                        "没有可显示的文本行。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Each source line is a separate lazy item, so a long hunk is only composed as it scrolls
        // into view.
        patch.hunks.forEach { hunk ->
            item(contentType = "hunk") { DiffHunkHeader(hunk.header, gutters) }
            items(hunk.lines, contentType = { "line" }) { line ->
                DiffSourceLine(line, gutters)
            }
        }
    }
}

/**
 * Hunk headers go through the line layout with no line, so in row mode they reuse the gutter
 * columns for the column labels.
 */
@Composable
private fun DiffHunkHeader(header: String, gutters: DiffGutters) {
    val colors = MaterialTheme.colorScheme
    DiffLineLayout(
        gutters,
        Modifier.fillMaxWidth().background(colors.primaryContainer).padding(horizontal = 8.dp, vertical = 5.dp),
        content = { modifier ->
            Text(
                header,
                modifier.semantics { heading() },
                color = colors.onPrimaryContainer,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelMedium,
            )
        },
    )
}

/**
 * Colours and announces one diff line by its kind. Context lines get no state description, so
 * screen readers read only their numbers and text.
 */
@Composable
internal fun DiffSourceLine(line: FileDiffLine, gutters: DiffGutters) {
    val colors = MaterialTheme.colorScheme
    val background = when (line.kind) {
        FileDiffLineKind.ADD -> mint
        FileDiffLineKind.DELETE -> colors.errorContainer
        FileDiffLineKind.CONTEXT, FileDiffLineKind.METADATA -> colors.surface
    }
    val textColor = when (line.kind) {
        FileDiffLineKind.ADD -> forest
        FileDiffLineKind.DELETE -> colors.error
        FileDiffLineKind.CONTEXT -> colors.onSurface
        FileDiffLineKind.METADATA -> colors.onSurfaceVariant
    }
    val semanticState = when (line.kind) {
        FileDiffLineKind.ADD -> "新增行"
        FileDiffLineKind.DELETE -> "删除行"
        FileDiffLineKind.CONTEXT -> null
        FileDiffLineKind.METADATA -> "差异说明"
    }
    // Merging descendants makes the gutters and the text read as one node, with the kind as its
    // state.
    DiffLineLayout(
        gutters,
        Modifier.fillMaxWidth().background(background).padding(horizontal = 8.dp, vertical = 2.dp)
            .semantics(mergeDescendants = true) { semanticState?.let { stateDescription = it } },
        line = line,
        content = { modifier ->
            Text(
                line.markedText,
                modifier,
                color = textColor,
                style = gutters.textStyle,
            )
        },
    )
}

/**
 * Lays out the gutters and content for one row. Stacked mode puts the line numbers in a wrapping
 * row above the full-width text. The other mode puts two fixed-width gutters beside text that
 * takes the remaining width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiffLineLayout(
    gutters: DiffGutters,
    modifier: Modifier,
    line: FileDiffLine? = null,
    content: @Composable (Modifier) -> Unit,
) {
    if (gutters.stacked) {
        Column(modifier) {
            // A hunk header has no line, and a line with neither number has nothing to show, so
            // both skip the number row in stacked mode.
            if (line?.oldNumber != null || line?.newNumber != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DisableSelection {
                        line?.oldNumber?.let { DiffGutter("旧 $it", "旧行 $it", gutters.textStyle) }
                        line?.newNumber?.let { DiffGutter("新 $it", "新行 $it", gutters.textStyle) }
                    }
                }
            }
            content(Modifier.fillMaxWidth())
        }
    } else {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            DisableSelection {
                // A missing number leaves an empty gutter that keeps its fixed width. For example,
                // an added line with no old number still lines up its new number and text with the
                // rows around it.
                val oldLabel = if (line == null) "旧" else line.oldNumber?.toString().orEmpty()
                DiffGutter(
                    oldLabel,
                    line?.oldNumber?.let { "旧行 $it" },
                    gutters.textStyle,
                    Modifier.width(gutters.width),
                )
                val newLabel = if (line == null) "新" else line.newNumber?.toString().orEmpty()
                DiffGutter(
                    newLabel,
                    line?.newNumber?.let { "新行 $it" },
                    gutters.textStyle,
                    Modifier.width(gutters.width),
                )
            }
            // The weight makes the text fill what the two gutters and their spacing leave over,
            // and it wraps there.
            content(Modifier.weight(1f))
        }
    }
}

/**
 * Draws one right-aligned, single-line gutter label. clearAndSetSemantics replaces the visible
 * text with the description, so a label with a null description, such as a column heading or a
 * blank gutter, is silent to screen readers.
 */
@Composable
internal fun DiffGutter(text: String, description: String?, style: TextStyle, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.clearAndSetSemantics {
            description?.let { contentDescription = it }
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}
