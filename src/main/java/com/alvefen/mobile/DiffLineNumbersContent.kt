/*
 * Emits up to two gutters for one diff line, each showing its number and styled from the shared
 * DiffGutters.
 */
package com.alvefen.mobile

import androidx.compose.runtime.Composable

private class DiffLineNumbersContent(
    private val line: FileDiffLine,
    private val gutters: DiffGutters
) {
    @Composable
    operator fun invoke() {
        // A null number skips that side's gutter, so a line shows two, one or no gutters.
        line.oldNumber?.let {
            DiffGutter(
                text = "旧 $it",
                description = "旧行 $it",
                style = gutters.textStyle
            )
        }
        line.newNumber?.let {
            DiffGutter(
                text = "新 $it",
                description = "新行 $it",
                style = gutters.textStyle
            )
        }
    }
}
