/*
 * Shared archive-query helpers: base action and queryId params, keyword limiting and a
 * surrogate-pair boundary check.
 */
package com.alvefen.mobile

import com.alvefen.shared.MobileRules
import org.json.JSONObject

internal const val ArchiveQueryPageSize = 40
const val ArchiveQueryMethod = "archivedSessionsQuery"

fun String.limitArchiveKeyword(): String = MobileRules.limitArchiveKeyword(this)

fun archiveQueryParams(action: String, queryId: String): JSONObject = JSONObject()
    .put("action", action)
    .put("queryId", queryId)

/**
 * True only when index sits between a high and a low surrogate; 0 and length never split.
 */
internal fun String.splitsSurrogatePair(index: Int): Boolean =
    index in 1 until length && this[index - 1].isHighSurrogate() && this[index].isLowSurrogate()
