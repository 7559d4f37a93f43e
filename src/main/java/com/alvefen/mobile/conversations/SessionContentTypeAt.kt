/*
 * Turns a per-session content-type function into a lookup by index over a fixed list, passing
 * through whatever type, including null, that it returns.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionSummary

internal class SessionContentTypeAt(
    private val contentType: (SessionSummary) -> String?,
    private val items: List<SessionSummary>,
) : (Int) -> String? {
    override fun invoke(index: Int): String? = contentType(items[index])
}
