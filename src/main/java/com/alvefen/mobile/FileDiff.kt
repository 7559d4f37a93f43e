/*
 * Turns a JSON hunk with start numbers and prefixed line strings into typed diff lines, numbering
 * each line as it is read in order.
 */
package com.alvefen.mobile

import org.json.JSONArray
import org.json.JSONObject

/** Decodes unified diff hunks. All mutable accumulation stays local. */
internal data class FileDiffHunk(
    val oldStart: Long,
    val newStart: Long,
    val lines: List<FileDiffLine>,
) {
    /**
     * Counts only lines that carry a number on each side, so metadata lines are left out. Example:
     * start 10 with one context, one added and one deleted line gives "@@ -10,2 +10,2 @@".
     */
    val header = "@@ -$oldStart,${lines.count { it.oldNumber != null }} +$newStart,${lines.count { it.newNumber != null }} @@"

    companion object {
        fun from(json: JSONObject): FileDiffHunk {
            val oldStart = json.getLong("oldStart")
            val newStart = json.getLong("newStart")
            require(oldStart >= 0 && newStart >= 0)
            val rawLines = json.getJSONArray("lines")
            // Postfix increments hand each line the current number before advancing. Context lines
            // advance both counters, added lines only the new one, deleted lines only the old one,
            // and metadata neither.
            var oldLine = oldStart
            var newLine = newStart
            val lines = rawLines.decode { array, index ->
                val text = array.getString(index)
                // The first character is the marker. An empty string has no marker, so it falls to
                // the else branch and throws.
                val code = text.drop(1)
                when (text.firstOrNull()) {
                    ' ' -> FileDiffLine(FileDiffLineKind.CONTEXT, code, oldLine++, newLine++)
                    '+' -> FileDiffLine(FileDiffLineKind.ADD, code, null, newLine++)
                    '-' -> FileDiffLine(FileDiffLineKind.DELETE, code, oldLine++, null)
                    '\\' -> FileDiffLine(FileDiffLineKind.METADATA, code, null, null)
                    else -> throw IllegalArgumentException("Invalid file diff line")
                }
            }
            return FileDiffHunk(oldStart, newStart, lines)
        }
    }
}

/**
 * Builds the whole list at once, calling transform for each index in order.
 */
private inline fun <T> JSONArray.decode(transform: (JSONArray, Int) -> T): List<T> =
    List(length()) { index -> transform(this, index) }
