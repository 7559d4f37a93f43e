/*
 * Turns one archived session JSON object into an ArchivedSession. The agent and id fields are
 * required, and getString throws if either is missing. Missing titles fall back to a fixed
 * default.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ArchivedSession(
    val ref: SessionRef,
    val title: String,
    val projectName: String,
    val updatedAtMs: Long? = null,
    val titleMatch: ArchiveMatch? = null,
    val snippet: ArchiveSnippet? = null,
) {
    companion object {
        fun from(json: JSONObject): ArchivedSession {
            val title = json.optString("title", "未命名会话")
            return ArchivedSession(
                ref = SessionRef(
                    json.getString("agent"),
                    json.getString("id"),
                ),
                title = title,
                projectName = json.optString("projectName"),
                updatedAtMs = json.nonNegativeLong("updatedAtMs")?.takeIf { it > 0 },
                titleMatch = ArchiveMatch.from(
                    json.optJSONObject("titleMatch"),
                    title,
                ),
                snippet = ArchiveSnippet.from(json.optJSONObject("snippet")),
            )
        }
    }
}
