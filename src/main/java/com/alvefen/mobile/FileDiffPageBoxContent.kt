/*
 * Builds the scrollable, selectable body of the file-diff page from its current load state. It
 * first measures monospace digits to size the number gutters and decide whether they stack. It
 * then fills a LazyColumn that always starts with the file path and follows with one state:
 * unsupported, failed with a retry, loading, unavailable, or the hunks from diffContent. Retry
 * only bumps the shared attempt counter.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class FileDiffPageBoxContent(
    private val digits: Int,
    private val colors: ColorScheme,
    private val path: String,
    private val supported: Boolean,
    private val failure: String?,
    private val currentResult: FileDiffResult?,
    private val attempt: MutableIntState
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val monoStyle = MaterialTheme.typography.bodySmall.copy(
            fontFamily = FontFamily.Monospace,
            letterSpacing = 0.sp,
            lineHeight = 19.sp
        )
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Measures digits zeros, so digits 4 measures "0000"; the 26.dp floor keeps narrow numbers
        // from shrinking the gutter.
        val numberWidth = with(density) {
            measurer.measure("0".repeat(digits), monoStyle, softWrap = false, maxLines = 1).size.width.toDp()
        }.coerceAtLeast(26.dp)
        // Stack the gutters when both number columns plus the marker exceed 54% of the width.
        val markerWidth = 28.dp
        val gutterWidth = numberWidth + 2.dp
        // At the 26.dp floor, gutterWidth is 28.dp and the total is 84.dp, so stacking starts
        // below about 155.6.dp of width.
        val gutters = DiffGutters(
            gutterWidth,
            gutterWidth * 2f + markerWidth > maxWidth * 0.54f,
            monoStyle
        )
        SelectionContainer(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                item(contentType = "path") {
                    Text(
                        path,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        color = colors.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = FontFamily.Monospace
                    )
                }
                when {
                    // Branch order sets priority: unsupported beats a failure, and a failure is
                    // shown even when a result is present.
                    !supported -> item { DiffMessage(fileDiffUnsupportedReason) }
                    failure != null -> item {
                        // Retry only increments the shared attempt counter; nothing is loaded
                        // here.
                        DiffMessage(failure, onRetry = { attempt.intValue += 1 })
                    }

                    currentResult == null -> item { DiffMessage("正在加载差异") }
                    currentResult is FileDiffResult.Unavailable -> item {
                        DiffMessage(currentResult.reason.message)
                    }

                    // Hunk headers and lines become separate items in this same LazyColumn; with
                    // no else branch, any other result adds nothing after the path.
                    currentResult is FileDiffResult.Available -> diffContent(this, currentResult, gutters)
                }
            }
        }
    }
}
