/*
 * Compares sessions only by createdAtMs through the injected Long comparator, which alone sets
 * direction, so a reversed comparator gives newest first.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionSummary

internal class CreatedAtMsComparator(private val comparator: Comparator<Long?>) : Comparator<SessionSummary> {
    override fun compare(first: SessionSummary, second: SessionSummary): Int {
        return comparator.compare(first.createdAtMs, second.createdAtMs)
    }
}
