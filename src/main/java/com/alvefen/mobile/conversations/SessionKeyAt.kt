/*
 * Turns a per-session key function into a lookup by index over a fixed list of sessions; an index
 * out of range throws from the list access.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.SessionSummary

internal class SessionKeyAt(
    private val key: (SessionSummary) -> SessionRef,
    private val items: List<SessionSummary>,
) : (Int) -> SessionRef {
    override fun invoke(index: Int): SessionRef = key(items[index])
}
