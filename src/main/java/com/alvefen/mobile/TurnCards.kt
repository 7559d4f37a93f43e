/*
 * Renders the process and changed-files cards for one timeline turn, plus the animated thinking
 * label and small header pieces they share. TurnProcess and TurnFiles each work out a title,
 * subtitle and header extras, then hand them to FoldedSection. FoldedSection keeps a saved
 * expanded flag and toggles it when the header is tapped. After each toggle it scrolls the outer
 * LazyListState by however far the header moved, so the header stays where it was on screen. A
 * body given a max height scrolls inside its own box with a drawn scrollbar, and
 * ThinkingStatusText sweeps a highlight across the thinking label using the last text layout.
 */
package com.alvefen.mobile

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import kotlin.math.min

import kotlinx.coroutines.launch

/**
 * Shows a tinted badge holding the agent icon, then the name on one ellipsized line. The icon has
 * no content description, so accessibility services read only the name.
 */
@Composable
fun ReplyAuthor(name: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(accentTint, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(painterResource(R.drawable.ic_reply_agent), contentDescription = null, tint = accentInk, modifier = Modifier.size(17.dp))
        }
        Text(name, color = ink, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shows only the animated thinking label, start-aligned in a full-width box at least 36 dp tall.
 */
@Composable
fun PendingThinking() {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        ThinkingStatusText(
            AnnotatedString(ReplyProgress.THINKING.label),
            accentInk,
            MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Builds the process card for a turn. The elapsed time sits either in its own header slot, when an
 * agent name is given or the progress is THINKING, or it is folded into the title text. The author
 * row goes either above the card or into its header, depending on whether the turn has finished.
 */
@Composable
fun TurnProcess(turn: TimelineTurn, scrollState: LazyListState, hasApprovals: Boolean, active: Boolean, sessionStatus: Status?, agentName: String?) {
    val elapsedText = turn.durationMs?.let { "用时 ${formatDuration(it)}" }
    val status = turn.processStatus(sessionStatus, hasApprovals)
    val showHeader = agentName != null || status.progress == ReplyProgress.THINKING
    val summary = status.label
    val headerText = if (showHeader) elapsedText else null
    // A completed turn that has an elapsed time drops its status summary, so its card shows just
    // the time.
    val displaySummary = summary?.takeIf { !(turn.status == TurnStatus.COMPLETED && elapsedText != null) }
    // With no header slot, summary and time are joined into one title. For example, a running turn
    // with summary "S" and durationMs 65000 gets "S · 用时 1 分 5 秒". A completed turn with no agent
    // name gets just "用时 1 分 5 秒".
    val title = if (headerText == null) listOfNotNull(displaySummary, elapsedText).joinToString(" · ") else displaySummary
    val colorScheme = MaterialTheme.colorScheme

    // Counts as the live turn only while this turn is active, the session reports RUNNING and no
    // approval is pending.
    val currentTurn = active && sessionStatus == Status.RUNNING && !hasApprovals
    // Recomputed only when one of the four keys changes, so recompositions from scrolling reuse
    // the last result.
    val activity = remember(turn.activity, turn.messages, turn.status, currentTurn) { turn.processActivity(currentTurn) }
    val completedTurn = turn.status in setOf(TurnStatus.COMPLETED, TurnStatus.FAILED, TurnStatus.INTERRUPTED)
    // Keying on the terminal-status flag makes Compose drop and recreate the subtree when a turn
    // finishes. The saveable expanded flag then starts fresh as collapsed, and the author moves
    // into the header.
    key(completedTurn) {
        // Only a finished turn with an agent name puts the author in the header. Every other turn
        // with a name shows it above the card.
        val authorInHeader = agentName != null && completedTurn
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (agentName != null && !authorInHeader) ReplyAuthor(agentName)
            // The 280 dp max height gives the body its own scroll and scrollbar. Because maxHeight
            // is set, a leading author is placed beside the title, and the title aligns to the
            // end. Progress is shown only while the turn is active.
            FoldedSection(
                title = title,
                state = scrollState,
                expandable = activity.steps.isNotEmpty(),
                minHeight = if (authorInHeader) 36.dp else 48.dp,
                maxHeight = 280.dp,
                progress = status.progress?.takeIf { active },
                current = activity.current,
                elapsed = headerText,
                leading = if (authorInHeader) { { ReplyAuthor(agentName.orEmpty()) } } else null,
            ) {
                SelectionContainer {
                    TurnProcessBody(activity, colorScheme, currentTurn, turn)
                }
            }
        }
    }
}

/**
 * The process card's body: one entry per step, its label (live wording while the turn is current)
 * with the result after it, in the error colour for a failed or interrupted step, and the step's
 * detail below in monospace. The running step of the current turn is drawn in the accent ink.
 */
@Composable
private fun TurnProcessBody(activity: ProcessActivity, colorScheme: ColorScheme, currentTurn: Boolean, turn: TimelineTurn) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        activity.steps.forEach { step ->
            key(turn.id, step.id) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        buildAnnotatedString {
                            append(step.label(currentTurn))
                            step.result?.let { result ->
                                append(" · ")
                                withStyle(
                                    SpanStyle(
                                        color = if (step.state == "failed" || step.state == "interrupted") colorScheme.error
                                        else colorScheme.onSurfaceVariant
                                    )
                                ) { append(result) }
                            }
                        },
                        color = if (currentTurn && step.state == "running") accentInk else colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    step.detail?.let {
                        Text(
                            it,
                            color = colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the changed-files card, where each row opens the file's diff through onFileDiff with the
 * file path.
 */
@Composable
fun TurnFiles(turn: TimelineTurn, scrollState: LazyListState, onFileDiff: (String) -> Unit) {
    val files = turn.files
    // Totals are known only when the list is complete and every file has both counts. For example,
    // three files where one has null deletions hide the totals and show "总增删行数不可用" instead.
    val totalKnown = !turn.filesTruncated && files.all { it.additions != null && it.deletions != null }
    val title = if (turn.filesTruncated) "文件改动（仅显示部分）" else "已修改 ${files.size} 个文件"
    val colorScheme = MaterialTheme.colorScheme
    // No maxHeight is passed, so the body is only padded by the 12 dp indent and grows with the
    // list. The `?: 0L` fallbacks in the trailing sums are never reached, because totals are drawn
    // only when every count is present.
    FoldedSection(
        title = title,
        state = scrollState,
        subtitle = if (totalKnown) "" else if (turn.filesTruncated) "部分文件未传输" else "总增删行数不可用",
        expandable = files.isNotEmpty(),
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(paper),
        indent = 12.dp,
        minHeight = 44.dp,
        leading = {
            Icon(
                Icons.Filled.Edit,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(18.dp)
            )
        },
        trailing = {
            if (totalKnown) FileCounts(files.sumOf { it.additions ?: 0L }, files.sumOf { it.deletions ?: 0L })
        },
    ) {
        // Each row is a button at least 48 dp tall, clipped so its ripple has rounded corners.
        files.forEach { file ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = "查看文件差异", role = Role.Button, onClick = { onFileDiff(file.path) })
                    .heightIn(min = 48.dp)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    file.path,
                    modifier = Modifier.weight(1f),
                    color = colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace
                )
                // Both counts are needed for the badge. A file with either one missing shows a
                // placeholder text instead.
                if (file.additions != null && file.deletions != null) {
                    FileCounts(file.additions, file.deletions)
                } else {
                    Text("行数不可用", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Shows additions in green and deletions after a minus-sign character rather than an ASCII hyphen.
 */
@Composable
private fun FileCounts(additions: Long, deletions: Long) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        Text("+$additions", color = forest, style = MaterialTheme.typography.labelMedium)
        Text("−$deletions", color = deletionColor, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Draws a header row (leading slot, title or title with elapsed time, the collapsed-only current
 * line, subtitle, trailing slot). Under it, the body appears only when the section is expandable
 * and expanded. maxHeight decides both the body style and whether the leading slot sits beside the
 * title.
 */
@Composable
private fun FoldedSection(
    title: String?,
    state: LazyListState,
    subtitle: String = "",
    expandable: Boolean,
    modifier: Modifier = Modifier,
    indent: Dp = 0.dp,
    minHeight: Dp = 48.dp,
    maxHeight: Dp? = null,
    progress: ReplyProgress? = null,
    current: String? = null,
    elapsed: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Starts collapsed and is saved, so the flag survives configuration changes and process
    // recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The anchor keeps the header's latest layout coordinates and the pending scroll-correction
    // job across recompositions.
    val anchor = remember { SectionAnchor() }
    val colorScheme = MaterialTheme.colorScheme
    // With a max height, the body is capped, clipped, tinted and scrolled internally. The
    // scrollbar modifier comes before verticalScroll, so it draws in the fixed viewport rather
    // than moving with the content. The padding comes after it, so it belongs to the scrolled
    // content.
    val bodyModifier = if (maxHeight != null) {
        val scroller = rememberScrollState()
        Modifier
            .heightIn(max = maxHeight)
            .clip(RoundedCornerShape(10.dp))
            .background(colorScheme.surfaceContainer)
            .drawProcessScrollbar(scroller, colorScheme.onSurfaceVariant)
            .verticalScroll(scroller)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    } else Modifier.padding(start = indent, top = 4.dp, end = indent, bottom = 8.dp)

    Column(modifier.fillMaxWidth()) {
        // Only expandable sections get the tap handler, the coordinate tracking and the
        // expanded/collapsed state description.
        val toggleModifier = if (expandable) Modifier
            .semantics { stateDescription = if (expanded) "已展开" else "已折叠" }
            .onGloballyPositioned { anchor.coordinates = it }
            .clickable(role = Role.Button) {
                // The position is read before toggling, and any earlier correction is cancelled so
                // fast repeated taps don't stack scrolls. If the header sat at 400 px and lands at
                // 520 px after the relayout, scrollBy(120) moves the list content up so the header
                // returns to 400 px.
                val screenTop = anchor.position()
                expanded = !expanded
                anchor.correction?.cancel()
                // Keeps the header at the same screen position once the new layout is in place.
                anchor.correction = scope.launch {
                    withFrameNanos { }
                    state.scrollBy(anchor.position() - screenTop)
                }
            }
        else Modifier
        // The minimum height keeps the header a usable touch target even when the title is short.
        Row(
            Modifier
                .fillMaxWidth()
                .then(toggleModifier)
                .heightIn(min = minHeight)
                .padding(horizontal = indent, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only sections with a max height (the process card) put the leading slot in a
            // weighted box. It then shares the row equally with the title column, which aligns to
            // the end.
            val leadingBeside = leading != null && maxHeight != null
            if (leadingBeside) {
                Box(Modifier.weight(1f)) {
                    leading?.invoke()
                }
            } else {
                leading?.invoke()
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = if (leadingBeside) Alignment.End else Alignment.Start,
            ) {
                // Null when the section cannot expand, so no chevron is drawn anywhere.
                val disclosure = expanded.takeIf { expandable }
                // When there is elapsed time, the title and the time share a row in a 1:2 weight
                // ratio, and the chevron goes with the time. Otherwise the chevron is drawn inline
                // at the end of the title.
                if (elapsed != null) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (title != null) {
                            Box(
                                Modifier.weight(1f),
                                contentAlignment = if (leadingBeside) Alignment.CenterEnd else Alignment.CenterStart,
                            ) {
                                SectionTitle(title, progress, alignEnd = leadingBeside)
                            }
                        }
                        ReplyElapsedTime(elapsed, disclosure, if (title != null) Modifier.weight(2f) else Modifier)
                    }
                } else if (title != null) {
                    SectionTitle(title, progress, disclosure, leadingBeside)
                }
                // The current activity line shows only while collapsed, capped at two lines.
                if (!expanded && current != null) {
                    Text(
                        current,
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Blank subtitles are skipped, which is how TurnFiles hides the line when totals
                // are known.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
            trailing()
        }
        // The body is composed only when it is open, so a collapsed section does no work for its
        // content.
        if (expandable && expanded) {
            Column(Modifier.fillMaxWidth().then(bodyModifier), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                content()
            }
        }
    }
}

/**
 * Shows a clock icon, the time text and an optional chevron. When collapsed, the chevron is
 * rotated 0° in left-to-right layouts and 180° in right-to-left ones, so it flips with reading
 * direction. When expanded, it turns 90°.
 */
@Composable
private fun ReplyElapsedTime(text: String, expanded: Boolean?, modifier: Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_reply_clock), contentDescription = null, tint = elapsedColor, modifier = Modifier.size(13.dp))
        Text(text, color = elapsedColor, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
        expanded?.let {
            val rotation = if (it) 90f else if (LocalLayoutDirection.current == LayoutDirection.Rtl) 180f else 0f
            Icon(
                painterResource(R.drawable.ic_reply_chevron),
                contentDescription = null,
                tint = elapsedColor,
                modifier = Modifier.size(12.dp).rotate(rotation),
            )
        }
    }
}

@Composable
private fun SectionTitle(title: String, progress: ReplyProgress?, expanded: Boolean? = null, alignEnd: Boolean = false) {
    // Titles with no progress use the muted colour, and all progress states use the accent ink.
    val color = if (progress == null) muted else accentInk
    val typography = MaterialTheme.typography
    // End-aligned titles (beside a leading slot) use the small label style. THINKING gets a tuned
    // 13 sp semibold style, and anything else gets medium-weight titleSmall.
    val style = when {
        alignEnd -> typography.labelSmall
        progress == ReplyProgress.THINKING -> typography.titleSmall.copy(
            fontSize = 13.sp,
            fontWeight = FontWeight(650),
            lineHeight = 19.sp,
        )
        else -> typography.titleSmall.copy(fontWeight = FontWeight.Medium)
    }
    val text = buildAnnotatedString {
        append(title)
        if (expanded != null) {
            // Word joiner keeps the disclosure icon on the same line as the last word.
            append('\u2060')
            appendInlineContent("disclosure", "\u2060")
        }
    }
    // The placeholder is 1.15 em wide and 1 em tall, centred on the text line, and holds a down
    // arrow when expanded or a right arrow when collapsed.
    val inlineContent = if (expanded == null) emptyMap() else mapOf(
        "disclosure" to InlineTextContent(Placeholder(1.15.em, 1.em, PlaceholderVerticalAlign.TextCenter)) {
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = color,
                modifier = Modifier.fillMaxSize().padding(start = 2.dp),
            )
        }
    )
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        // With a disclosure icon, the semantics are replaced by the plain title, so the joiner and
        // placeholder characters are not read aloud.
        val titleModifier = Modifier
            .weight(1f)
            .then(if (expanded == null) Modifier else Modifier.clearAndSetSemantics { this.text = AnnotatedString(title) })
        // THINKING uses the animated label and no spinner. Every other progress value gets a small
        // spinner after the title, hidden from accessibility.
        if (progress == ReplyProgress.THINKING) {
            ThinkingStatusText(
                text,
                color,
                style,
                titleModifier,
                inlineContent,
            )
        } else {
            Text(
                text,
                modifier = titleModifier,
                color = color,
                style = style,
                inlineContent = inlineContent,
                textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
            )
            progress?.let {
                CircularProgressIndicator(
                    Modifier.size(12.dp).clearAndSetSemantics { },
                    strokeWidth = 1.5.dp,
                    color = color,
                )
            }
        }
    }
}

/**
 * Draws the label normally, then paints a moving highlight band clipped to the glyph outlines of
 * the thinking label's characters.
 */
@Composable
fun ThinkingStatusText(
    label: AnnotatedString,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    maxLines: Int = Int.MAX_VALUE,
) {
    // Holds the latest layout from onTextLayout. Until the first layout arrives, the text draws
    // without the sweep.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Runs 0 to 1 linearly over the first 1360 ms of each 2000 ms cycle, then holds at 1 for 640
    // ms. At 1 the band sits past the text, which gives a pause between sweeps.
    val phase by rememberInfiniteTransition("思考提示").animateFloat(
        0f,
        1f,
        infiniteRepeatable(keyframes { durationMillis = 2000; 0f at 0 using LinearEasing; 1f at 1360 }),
        label = "文字高光"
    )
    Text(
        label,
        modifier = modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
            val textLayout = layout
            // The path covers only the first THINKING-label-length characters, so inline content
            // appended after them is not swept.
            val path = textLayout?.getPathForRange(0, ReplyProgress.THINKING.label.length)
            if (textLayout == null || path == null) return@drawWithCache onDrawWithContent { drawContent() }
            val bounds = path.getBounds()
            if (bounds.isEmpty) return@drawWithCache onDrawWithContent { drawContent() }
            // The band is 65% of the text width. For text spanning 0 to 100 px, it is 65 px wide.
            val sweepWidth = (bounds.right - bounds.left) * 0.65f
            val highlight = lerp(color, Color.White, 0.42f)
            val sweep = Brush.horizontalGradient(
                listOf(highlight.copy(alpha = 0f), highlight, highlight.copy(alpha = 0f)),
                0f,
                sweepWidth,
            )
            val sweepSize = Size(sweepWidth, bounds.bottom - bounds.top)
            onDrawWithContent {
                drawContent()
                // The band travels from fully left of the text to fully right of it. With left 0,
                // right 100 and width 65, phase 0 gives -65, phase 0.5 gives 17.5 and phase 1
                // gives 100.
                val x = bounds.left + (bounds.right - bounds.left + sweepWidth) * phase - sweepWidth
                val canvas = drawContext.canvas
                val size = drawContext.size
                // The clip and translations are undone in finally, and the draw-scope size is put
                // back, so later drawing is unaffected even if drawing throws.
                canvas.save()
                try {
                    // Clipping to the glyph path and blending with SrcAtop keep the band on the
                    // letters only.
                    drawContext.transform.clipPath(path, ClipOp.Intersect)
                    drawContext.transform.translate(x, bounds.top)
                    drawRect(brush = sweep, size = sweepSize, blendMode = BlendMode.SrcAtop)
                    drawContext.transform.translate(-x, -bounds.top)
                } finally {
                    canvas.restore()
                    drawContext.size = size
                }
            }
        },
        color = color,
        inlineContent = inlineContent,
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout = it },
    )
}

// Draws a thin scrollbar track and thumb over the scrolled content.
private fun Modifier.drawProcessScrollbar(state: ScrollState, color: Color): Modifier = drawWithContent {
    drawContent()
    val maxValue = state.maxValue
    val inset = 6.dp.toPx()
    val trackHeight = size.height - 2 * inset
    // Nothing is drawn when there is nothing to scroll, when maxValue is still Int.MAX_VALUE, or
    // when the viewport is shorter than the two insets.
    if (maxValue <= 0 || maxValue == Int.MAX_VALUE || trackHeight <= 0f) return@drawWithContent
    val barWidth = 3.dp.toPx()
    // The bar sits at the right edge in left-to-right layouts and at the left edge in
    // right-to-left ones.
    val x = if (layoutDirection == LayoutDirection.Ltr) size.width - inset - barWidth else inset
    // The thumb takes the viewport's share of viewport plus scroll range, at least 22 dp or the
    // whole track if that is shorter. With height 600, inset 18, track 564 and maxValue 600, the
    // thumb is 282. At value 300, its top is (564 − 282) × 0.5 + 18 = 159.
    val thumbHeight = (size.height / (size.height + maxValue) * trackHeight)
        .coerceIn(min(22.dp.toPx(), trackHeight), trackHeight)
    val thumbTop = (trackHeight - thumbHeight) * (state.value.coerceIn(0, maxValue) / maxValue.toFloat()) + inset
    val radius = CornerRadius(barWidth / 2)
    drawRoundRect(color.copy(alpha = 0.12f), Offset(x, inset), Size(barWidth, trackHeight), radius)
    drawRoundRect(color.copy(alpha = 0.55f), Offset(x, thumbTop), Size(barWidth, thumbHeight), radius)
}

/**
 * Formats a duration, skipping zero hours and zero minutes but always showing seconds. 500 ms
 * gives "不到 1 秒", 0 gives "0 秒", 3725000 gives "1 小时 2 分 5 秒" and 3605000 gives "1 小时 5 秒".
 */
private fun formatDuration(milliseconds: Long): String {
    val seconds = milliseconds / 1000
    if (seconds == 0L && milliseconds > 0L) return "不到 1 秒"
    return listOfNotNull(
        (seconds / 3600).takeIf { it > 0 }?.let { "$it 小时" },
        (seconds / 60 % 60).takeIf { it > 0 }?.let { "$it 分" },
        "${seconds % 60} 秒",
    ).joinToString(" ")
}

private val deletionColor = Color(0xFFA03636)

private val elapsedColor = Color(0xFF68758D)

/**
 * A turn has a process card once its status is known, it has a duration, or it has any activity.
 */
val TimelineTurn.hasProcess get() = status != TurnStatus.UNKNOWN || durationMs != null || activity.isNotEmpty()
/**
 * A truncated turn counts as having files even with an empty list, so its card shows a header with
 * nothing to expand.
 */
val TimelineTurn.hasFiles get() = files.isNotEmpty() || filesTruncated
