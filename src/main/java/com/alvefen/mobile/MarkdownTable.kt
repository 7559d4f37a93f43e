/*
 * Renders a GitHub-flavoured Markdown table as a bordered Compose grid whose columns are sized
 * from their measured text. Cells are first turned into inline content with header and alignment
 * flags, then measured on one line to get a preferred width per column. Inside the available
 * width, markdownTableColumnWidths shrinks those widths to fit or leaves them wide, and only in
 * the second case does the table scroll horizontally with a thin drawn scrollbar. Header rows get
 * a tinted background, and later body rows get a divider along their top edge.
 */
package com.alvefen.mobile

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell

private val tableShape = RoundedCornerShape(10.dp)
private val tableHeaderColor = Color(0xFFF3F6FB)
private val horizontalCellPadding = 10.dp

@Composable
internal fun MarkdownTable(
    table: TableBlock,
    imageLinks: Map<String, () -> Unit>
) {
    // Rows and cells are rebuilt only when the table or the image link callbacks change, since
    // each cell's inline content depends on both.
    val rows = remember(table, imageLinks) {
        tableRows(table).map { row ->
            children(row).filterIsInstance<TableCell>().map { cell ->
                MarkdownTableCell(
                    content = markdownInline(cell, imageLinks),
                    header = cell.isHeader,
                    alignment = when (cell.alignment) {
                        // A cell without an explicit alignment uses Start, which follows the
                        // layout direction, while explicit LEFT and RIGHT stay fixed in either
                        // direction.
                        null -> TextAlign.Start
                        TableCell.Alignment.LEFT -> TextAlign.Left
                        TableCell.Alignment.CENTER -> TextAlign.Center
                        TableCell.Alignment.RIGHT -> TextAlign.Right
                    }
                )
            }.toList()
        }.toList()
    }
    // An empty table draws nothing, and returning here also keeps rows.maxOf below from being
    // called on an empty list.
    if (rows.isEmpty()) return

    val colors = MaterialTheme.colorScheme
    val bodyStyle = MaterialTheme.typography.bodyMedium
    // A cache size of zero turns off the measurer's own result cache, so text is measured again
    // only when the keys of the remember below change.
    val textMeasurer = rememberTextMeasurer(cacheSize = 0)
    val density = LocalDensity.current
    val cellWidths = remember(rows, bodyStyle, textMeasurer, density) {
        val horizontalPaddingPx = with(density) { horizontalCellPadding.roundToPx() * 2 }
        // One cell's measured text is capped at 280dp scaled by the font scale, minus both
        // paddings, and never drops below 1px. With density 1 and font scale 1 that is 280 - 20 =
        // 260px.
        val maxReadableCellPx =
            (with(density) { (280.dp * fontScale).roundToPx() } - horizontalPaddingPx).coerceAtLeast(1)
        val textConstraints = Constraints(maxWidth = maxReadableCellPx)
        val headerStyle = bodyStyle.copy(fontWeight = FontWeight.SemiBold)
        // Rows may have different cell counts, so the widest row sets the column count and shorter
        // rows simply leave the last columns unmeasured.
        val columnCount = rows.maxOf { it.size }
        val intrinsicWidths = IntArray(columnCount)
        rows.forEach { row ->
            row.forEachIndexed { column, cell ->
                if (intrinsicWidths[column] >= maxReadableCellPx) return@forEachIndexed
                // Measuring on a single line gives the width the text would need without wrapping,
                // limited by textConstraints.
                val textWidth = textMeasurer.measure(
                    text = cell.content,
                    style = if (cell.header) headerStyle else bodyStyle,
                    maxLines = 1,
                    constraints = textConstraints
                ).size.width
                intrinsicWidths[column] = maxOf(intrinsicWidths[column], textWidth)
            }
        }
        // Adding the left and right padding back gives the full cell width that the column would
        // like to have.
        List(columnCount) { column -> intrinsicWidths[column] + horizontalPaddingPx }
    }
    val scrollState = rememberScrollState()

    BoxWithConstraints {
        val availableRawPx = constraints.maxWidth
        // This is the width below which a column is not squeezed when the table must fit, 120dp
        // scaled by the font scale.
        val readableColumnPx = with(density) { (120.dp * fontScale).roundToPx() }
        val columnWidths = remember(cellWidths, availableRawPx, readableColumnPx) {
            markdownTableColumnWidths(
                preferredWidths = cellWidths,
                availableWidth = availableRawPx,
                readableColumnWidth = readableColumnPx
            )
        }
        val columnWidthDps = columnWidths.map { with(density) { it.toDp() } }
        // The sum is taken as a Long so that many wide columns cannot overflow Int.
        val requiredWidth = columnWidths.sumOf { it.toLong() }

        Column(
            modifier = Modifier
                .clip(tableShape)
                .border(Dp.Hairline, colors.outlineVariant, tableShape)
                .background(colors.surface)
                .then(
                    if (requiredWidth > availableRawPx) {
                        // The scrollbar modifier comes before horizontalScroll, so it draws in the
                        // fixed viewport rather than in the scrolling content. It is only added
                        // when the columns need more than the available width.
                        Modifier
                            .drawTableScrollbar(scrollState, colors.onSurfaceVariant)
                            .horizontalScroll(scrollState)
                    } else {
                        Modifier
                    }
                )
        ) {
            rows.forEachIndexed { rowIndex, row ->
                val rowModifier = if (row.firstOrNull()?.header == true) {
                    Modifier.background(tableHeaderColor)
                } else if (rowIndex > 0) {
                    val divider = remember(colors) {
                        { drawScope: DrawScope ->
                            val y = 0.5f
                            // The line is drawn at y = 0.5px so that a one-pixel stroke lies
                            // inside the row's top edge.
                            drawScope.drawLine(
                                color = colors.outlineVariant,
                                start = Offset(0f, y),
                                end = Offset(drawScope.size.width, y)
                            )
                        }
                    }
                    Modifier.drawBehind(divider)
                } else {
                    Modifier
                }
                Row(
                    modifier = rowModifier
                ) {
                    row.forEachIndexed { cellIndex, cell ->
                        MarkdownInlineText(
                            content = cell.content,
                            style = bodyStyle,
                            modifier = Modifier
                                .width(columnWidthDps[cellIndex])
                                .padding(horizontal = horizontalCellPadding, vertical = 8.dp),
                            weight = if (cell.header) FontWeight.SemiBold else null,
                            align = cell.alignment
                        )
                    }
                }
            }
        }
    }
}

private fun Modifier.drawTableScrollbar(scrollState: ScrollState, color: Color): Modifier =
    drawWithContent {
        // Content is drawn first so the thumb is painted over the cells.
        drawContent()
        val maxValue = scrollState.maxValue
        // Nothing is drawn when there is nothing to scroll, or when maxValue is still
        // Int.MAX_VALUE, which the scroll state holds before the content has been measured.
        if (maxValue <= 0 || maxValue == Int.MAX_VALUE) return@drawWithContent

        val inset = 8.dp.toPx()
        val trackWidth = size.width - inset * 2f
        if (trackWidth <= 0f) return@drawWithContent

        val barHeight = 2.dp.toPx()
        // The thumb covers the viewport's share of the total width. For a 300px viewport and
        // maxValue 200, it is 300/500 = 0.6 of the track, and it never shrinks below 16dp or the
        // whole track.
        val thumbWidth = (
            size.width.toFloat() /
                (size.width + maxValue.toFloat()) * trackWidth
            ).coerceAtLeast(min(16.dp.toPx(), trackWidth))
        val progress = scrollState.value.coerceIn(0, maxValue).toFloat() / maxValue
        // In right-to-left layouts the progress is mirrored so the thumb moves in the reading
        // direction.
        val directionalProgress = if (layoutDirection == LayoutDirection.Ltr) progress else 1f - progress
        val x = inset + (trackWidth - thumbWidth) * directionalProgress
        val y = size.height - 3.dp.toPx() - barHeight

        drawRoundRect(
            color = color.copy(alpha = 0.35f),
            topLeft = Offset(x, y),
            size = Size(thumbWidth, barHeight),
            cornerRadius = CornerRadius(barHeight / 2f, barHeight / 2f)
        )
    }

// When the columns don't fit, each keeps up to the readable width and any leftover space
// is shared in proportion to how much wider each column wanted to be.
internal fun markdownTableColumnWidths(
    preferredWidths: List<Int>,
    availableWidth: Int,
    readableColumnWidth: Int
): List<Int> {
    // A zero or negative available width is treated as 1px.
    val rawAvailableWidth = availableWidth.coerceAtLeast(1)
    // No single column may be wider than the whole viewport.
    val contentWidths = preferredWidths.map { min(it, rawAvailableWidth) }
    val requiredWidth = contentWidths.sumOf { it.toLong() }
    if (requiredWidth <= rawAvailableWidth) return contentWidths

    val readableWidths = contentWidths.map { min(it, readableColumnWidth) }
    val requiredReadableWidth = readableWidths.sumOf { it.toLong() }
    // When even the readable widths do not fit, the content widths are returned unchanged and the
    // table scrolls.
    if (requiredReadableWidth > rawAvailableWidth) return contentWidths
    val remainingViewportWidth = rawAvailableWidth - requiredReadableWidth
    // This is always positive here, because requiredWidth exceeds the available width, which is at
    // least requiredReadableWidth.
    val extraRequestedWidth = requiredWidth - requiredReadableWidth

    var requestedWidthSoFar = 0L
    var extraWidthAllocated = 0L
    return contentWidths.mapIndexed { index, contentWidth ->
        val readableWidth = readableWidths[index]
        requestedWidthSoFar += (contentWidth - readableWidth).toLong()
        // Extra space is shared out by cumulative share, so rounding down never loses pixels. For
        // preferred widths [300, 100, 200], available 400 and readable 120, the readable widths
        // are [120, 100, 120]. That leaves 60px spare against 260px of extra demand. The
        // cumulative extras are 41, 41 and 60, which gives widths [161, 100, 139] that add up to
        // exactly 400.
        val extraWidth = remainingViewportWidth * requestedWidthSoFar / extraRequestedWidth
        val allocatedWidth = readableWidth + extraWidth - extraWidthAllocated
        extraWidthAllocated = extraWidth
        allocatedWidth.toInt()
    }
}
