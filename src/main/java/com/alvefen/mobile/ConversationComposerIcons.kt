/*
 * Holds four fixed icon lambdas for a conversation composer. Each takes its tint Color from the
 * caller, so a single shared instance can be reused instead of being rebuilt. Each is held in one
 * internal value, so every use gets the same lambda object.
 */
package com.alvefen.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The Color parameter is used only as the tint. At 21.dp this icon is one unit
 * larger than the send arrow.
 */
internal val conversationComposerAddIcon: (@Composable (Color) -> Unit) = @Composable { tint ->
    Icon(Icons.Filled.Add, "添加附件", tint = tint, modifier = Modifier.size(21.dp))
}

internal val conversationComposerSendIcon: (@Composable (Color) -> Unit) = @Composable { tint ->
    Icon(Icons.Filled.ArrowUpward, "发送", tint = tint, modifier = Modifier.size(20.dp))
}

/**
 * The mic and stop glyphs are both 18.dp, so either one fills the same square.
 */
internal val conversationComposerMicGlyph: (@Composable (Color) -> Unit) = @Composable { tint ->
    MicGlyph(color = tint, modifier = Modifier.size(18.dp))
}

internal val conversationComposerStopGlyph: (@Composable (Color) -> Unit) = @Composable { tint ->
    StopGlyph(color = tint, modifier = Modifier.size(18.dp))
}

/**
 * A microphone outline in color: a capsule in the upper middle, a cradle arc under it and a short
 * stand, all 2dp round-capped strokes.
 */
@Composable
private fun MicGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(2.dp.toPx(), cap = StrokeCap.Round)
        drawRoundRect(
            color,
            topLeft = Offset(size.width * .36f, size.height * .10f),
            size = Size(size.width * .28f, size.height * .46f),
            cornerRadius = CornerRadius(size.width * .14f),
            style = stroke,
        )
        drawArc(
            color, 0f, 180f, false,
            topLeft = Offset(size.width * .22f, size.height * .26f),
            size = Size(size.width * .56f, size.height * .48f),
            style = stroke,
        )
        drawLine(color, Offset(size.width * .5f, size.height * .74f), Offset(size.width * .5f, size.height * .90f), stroke.width, StrokeCap.Round)
    }
}

/** The stop mark: a filled square with 2dp corners, half the glyph's size, centred. */
@Composable
private fun StopGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        drawRoundRect(
            color,
            topLeft = Offset(size.width * .25f, size.height * .25f),
            size = Size(size.width * .5f, size.height * .5f),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}
