/*
 * Holds one rendered table cell: its styled Compose text, whether it sits in a header row, and its
 * text alignment.
 */
package com.alvefen.mobile

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign

internal data class MarkdownTableCell(
    val content: AnnotatedString,
    val header: Boolean,
    val alignment: TextAlign
)
