/*
 * Flattens each hunk of an available diff into lazy-list items: a header text item, then one
 * DiffSourceLine item per line, all using the given gutters.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal fun diffContent(scope: LazyListScope, available: FileDiffResult.Available, gutters: DiffGutters) {
    available.patches.flatMap { it.hunks }.forEachIndexed { hunkIndex, hunk ->
        scope.item(contentType = "hunk-$hunkIndex") {
            Text(
                hunk.header,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace
            )
        }
        // Keys join hunk and line index, such as "2:5", so they stay unique across hunks.
        scope.items(
            hunk.lines.withIndex().toList(),
            key = { "$hunkIndex:${it.index}" }
        ) { DiffSourceLine(it.value, gutters) }
    }
}
