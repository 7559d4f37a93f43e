/*
 * Bundles a gutter width, a stacked flag and a text style into one value.
 */
package com.alvefen.mobile

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal data class DiffGutters(
    val width: Dp,
    val stacked: Boolean,
    val textStyle: TextStyle,
) {
    companion object {
        /**
         * The rule FileDiffPageBoxContent measures, worked from the font scale: a gutter holds
         * digits monospace figures of the 12sp line style (0.6 em, 7.2dp each at font scale 1),
         * at least 26dp, plus 2dp. The gutters stack when both of them and the 28dp marker take
         * more than 54% of the width.
         */
        fun forViewport(maxWidth: Dp, digits: Int, fontScale: Float): DiffGutters {
            val gutterWidth = (digits * 7.2f * fontScale).dp.coerceAtLeast(26.dp) + 2.dp
            return DiffGutters(
                gutterWidth,
                gutterWidth * 2f + 28.dp > maxWidth * 0.54f,
                TextStyle(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 19.sp,
                ),
            )
        }
    }
}
