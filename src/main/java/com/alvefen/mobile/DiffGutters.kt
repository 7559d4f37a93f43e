/*
 * Bundles a gutter width, a stacked flag and a text style into one value.
 */
package com.alvefen.mobile

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

private data class DiffGutters(
    val width: Dp,
    val stacked: Boolean,
    val textStyle: TextStyle,
)
