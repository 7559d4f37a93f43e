/*
 * Draws a static placeholder for a conversation while it loads: a loading hint, then one or two
 * user/assistant message pairs painted on a single Canvas. The composable reads its available
 * height, decides whether the second pair fits, and gives the Canvas exactly the height of the
 * pairs it draws. The draw helpers place every shape at fixed dp offsets from each pair's top.
 * Widths are clamped or scaled to the Canvas width, so on narrow screens bubbles and lines shrink
 * instead of overflowing.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.LoadingHint
import com.alvefen.mobile.accentTint

@Composable
fun ConversationLoadingSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LoadingHint("正在加载对话…")
        // BoxWithConstraints exposes maxHeight after this padding, which the fit check below
        // compares against the full two-pair height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 30.dp, end = 20.dp),
        ) {
            // The second message pair is only drawn when there is room for both.
            val showSecondPair = maxHeight >= bothPairsHeight
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (showSecondPair) bothPairsHeight else firstPairHeight),
            ) {
                // With two lines the user bubble is 19 + 2 * 15 = 49dp tall, and its time bar sits
                // at 56–61dp, so the assistant block starts clear of it at 87dp.
                drawUserPlaceholder(
                    top = 0,
                    width = 310,
                    timeWidth = 64,
                    lineWidths = firstUserLines,
                    color = bubbleHighlight,
                )
                // With four lines the metadata row starts at 87 + 47 + 4 * 18 = 206dp, and its 7dp
                // square ends at 213dp, which is firstPairHeight.
                drawAssistantPlaceholder(
                    top = 87,
                    lineWidths = firstAssistantLines,
                )
                if (showSecondPair) {
                    // The one-line bubble spans 239–273dp, and its time bar ends at 285dp. The
                    // three-line assistant block at 311dp ends at 311 + 101 + 7 = 419dp, which is
                    // bothPairsHeight.
                    drawUserPlaceholder(
                        top = 239,
                        width = 270,
                        timeWidth = 50,
                        lineWidths = secondUserLines,
                        color = bubbleHighlight,
                    )
                    drawAssistantPlaceholder(
                        top = 311,
                        lineWidths = secondAssistantLines,
                    )
                }
            }
        }
    }
}

/**
 * Draws a right-aligned bubble with line stubs inside it and a timestamp bar below its right edge.
 */
private fun DrawScope.drawUserPlaceholder(
    top: Int,
    width: Int,
    timeWidth: Int,
    lineWidths: List<Int>,
    color: Color,
) {
    val bubbleWidth = width.dp.toPx().coerceAtMost(size.width)
    // The bubble grows 15dp per line on a 19dp base, matching the 13dp first-line offset and 15dp
    // line step below.
    val bubbleHeight = (19 + lineWidths.size * 15).dp.toPx()
    val bubbleX = size.width - bubbleWidth
    val bubbleY = top.dp.toPx()
    translate(left = bubbleX, top = bubbleY) {
        drawOutline(
            outline = userMessageShape.createOutline(Size(bubbleWidth, bubbleHeight), layoutDirection, this),
            color = color,
        )
        val paddingPx = 15.dp.toPx()
        val lineMaxWidth = (bubbleWidth - paddingPx * 2).coerceAtLeast(0f)
        // Lines shrink with the bubble when it is narrower than requested.
        val scale = lineMaxWidth / (width - 30).dp.toPx()
        lineWidths.forEachIndexed { index, lineWidth ->
            drawPlaceholderLine(
                left = paddingPx,
                top = (13 + index * 15).dp.toPx(),
                width = lineWidth.dp.toPx() * scale,
                height = 8,
                colors = userLineColors,
            )
        }
    }
    val timeSize = Size(timeWidth.dp.toPx().coerceAtMost(size.width), 5.dp.toPx())
    drawRoundRect(
        color = metadataColor,
        topLeft = Offset(size.width - timeSize.width, bubbleY + bubbleHeight + 7.dp.toPx()),
        size = timeSize,
        cornerRadius = CornerRadius(2.5.dp.toPx()),
    )
}

internal fun DrawScope.drawAssistantPlaceholder(
    top: Int,
    lineWidths: List<Int>,
) {
    val topPx = top.dp.toPx()
    drawRoundRect(
        color = accentTint,
        topLeft = Offset(0f, topPx),
        size = Size(30.dp.toPx(), 30.dp.toPx()),
        cornerRadius = CornerRadius(10.dp.toPx()),
    )
    drawRoundRect(
        color = Color(0xFFD8E4FC),
        topLeft = Offset(9.5.dp.toPx(), topPx + 9.5.dp.toPx()),
        size = Size(11.dp.toPx(), 11.dp.toPx()),
        cornerRadius = CornerRadius(4.dp.toPx()),
    )
    // On a Canvas narrower than 39dp this width goes negative, and drawPlaceholderLine then draws
    // nothing.
    val modelWidth = 51.dp.toPx().coerceAtMost(size.width - 39.dp.toPx())
    drawPlaceholderLine(
        left = 39.dp.toPx(),
        top = topPx + 10.5.dp.toPx(),
        width = modelWidth,
        height = 9,
        colors = assistantLineColors,
    )
    // Body lines are sized for a 350dp width and only ever shrink. At 300dp the scale is about
    // 0.86, so a 324dp line draws at about 278dp.
    val scale = (size.width / 350.dp.toPx()).coerceAtMost(1f)
    lineWidths.forEachIndexed { index, lineWidth ->
        drawPlaceholderLine(
            left = 0f,
            top = topPx + (43 + index * 18).dp.toPx(),
            width = lineWidth.dp.toPx() * scale,
            height = 9,
            colors = assistantLineColors,
        )
    }
    // The last body line ends at 34 + n * 18 dp, so the metadata row always sits 13dp below it.
    val metaTop = topPx + (47 + lineWidths.size * 18).dp.toPx()
    drawRoundRect(
        color = metadataColor,
        topLeft = Offset(0f, metaTop + 1.dp.toPx()),
        size = Size(44.dp.toPx(), 5.dp.toPx()),
        cornerRadius = CornerRadius(2.5.dp.toPx()),
    )
    drawRoundRect(
        color = metadataColor,
        topLeft = Offset(51.dp.toPx(), metaTop),
        size = Size(7.dp.toPx(), 7.dp.toPx()),
        cornerRadius = CornerRadius(2.dp.toPx()),
    )
}

private fun DrawScope.drawPlaceholderLine(
    left: Float,
    top: Float,
    width: Float,
    height: Int,
    colors: List<Color>,
) {
    // Clamped or scaled widths can reach zero or below, and those lines are skipped rather than
    // drawn inverted.
    if (width <= 0f) return
    val lineHeight = height.dp.toPx()
    // The gradient runs from the line's own left to its right edge, so every line shows the full
    // colour sweep whatever its length.
    drawRoundRect(
        brush = Brush.horizontalGradient(colors = colors, startX = left, endX = left + width),
        topLeft = Offset(left, top),
        size = Size(width, lineHeight),
        cornerRadius = CornerRadius(lineHeight / 2),
    )
}

internal val bubbleHighlight = Color(0xFFF3F6FF)
private val metadataColor = Color(0xFFE7EDF6)
private val userLineColors = listOf(Color(0xFFD9E5FA), Color(0xFFE8F0FE), Color(0xFFD9E5FA))
private val assistantLineColors = listOf(Color(0xFFE3EAF4), Color(0xFFEEF2F8), Color(0xFFE3EAF4))
internal val firstUserLines = listOf(181, 122)
internal val secondUserLines = listOf(140)
internal val firstAssistantLines = listOf(320, 286, 311, 189)
internal val secondAssistantLines = listOf(301, 324, 232)
/**
 * These heights must equal the bottom edge of the last shape in each layout. If a draw offset
 * changes, the shapes will be clipped or leave a gap.
 */
internal val firstPairHeight = 213.dp
internal val bothPairsHeight = 419.dp
