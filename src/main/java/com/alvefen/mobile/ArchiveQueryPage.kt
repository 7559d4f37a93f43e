/*
 * Parses one page of archive results and decides whether the caller should poll again.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ArchiveQueryPage(
    val sessions: List<ArchivedSession>,
    val nextCursor: String?,
    val scanning: Boolean,
    val incomplete: Boolean
) {
    /**
     * Polls while scanning and fewer than 40 are collected, or when an empty page still has a
     * cursor.
     */
    fun shouldPoll(collected: Int): Boolean = when {
        scanning -> collected < ArchiveQueryPageSize
        sessions.isEmpty() && nextCursor != null -> true
        else -> false
    }

    companion object {
        /**
         * Blank cursors become null; absent scanning or incomplete flags make getBoolean throw.
         */
        fun from(json: JSONObject) = ArchiveQueryPage(
            sessions = json.objects("sessions").map(ArchivedSession::from),
            nextCursor = (json.opt("nextCursor") as? String)?.takeIf(String::isNotBlank),
            scanning = json.getBoolean("scanning"),
            incomplete = json.getBoolean("incomplete")
        )
    }
}
