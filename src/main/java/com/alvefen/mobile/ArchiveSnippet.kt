/*
 * Parses snippet text with its match range, yielding null if the text is absent or the range fails
 * validation.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ArchiveSnippet(val text: String, val match: ArchiveMatch) {
    companion object {
        fun from(json: JSONObject?): ArchiveSnippet? {
            val text = json?.opt("text") as? String ?: return null
            return ArchiveSnippet(text, ArchiveMatch.from(json, text) ?: return null)
        }
    }
}
