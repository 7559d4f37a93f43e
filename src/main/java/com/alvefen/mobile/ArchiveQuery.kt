/*
 * Holds archive search filters and builds the params for a query's start action, leaving out any
 * filter that is unset.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ArchiveQuery(
    val keyword: String = "",
    val provider: ArchiveProvider? = null,
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val sort: ArchiveSort = ArchiveSort.RECENT
) {
    /**
     * True when any filter is set; the sort order alone does not count.
     */
    val hasCriteria: Boolean
        get() = keyword.isNotBlank() || provider != null || fromMs != null || toMs != null

    fun startParams(queryId: String): JSONObject =
        archiveQueryParams("start", queryId).apply {
            put("sort", sort.wireName)
            // The keyword is trimmed, then limited, and sent only if something remains.
            keyword.trim().limitArchiveKeyword().takeIf(String::isNotEmpty)?.let { put("keyword", it) }
            provider?.let { put("agent", it.agentId) }
            fromMs?.let { put("fromMs", it) }
            toMs?.let { put("toMs", it) }
        }
}
