/*
 * Parses a checked character range from JSON, returning null when either bound is missing,
 * non-Int, the range is empty or it runs past the text's end.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ArchiveMatch(
    val start: Int,
    val end: Int
) {
    companion object {
        fun from(json: JSONObject?, text: String): ArchiveMatch? {
            val start = json?.opt("start") as? Int
            val end = json?.opt("end") as? Int
            if (start == null || end == null || start < 0 || end <= start || end > text.length) return null
            // Also returns null when either boundary falls between the two halves of a surrogate
            // pair.
            if (text.splitsSurrogatePair(start) || text.splitsSurrogatePair(end)) return null
            return ArchiveMatch(start, end)
        }
    }
}
