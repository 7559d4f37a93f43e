/*
 * Orders sessions by status rank: waiting first, running second, everything else last.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionSummary
import com.alvefen.mobile.Status

internal class StatusOrderComparator : Comparator<SessionSummary> {
    override fun compare(first: SessionSummary, second: SessionSummary): Int =
        compareValues(first.rank(), second.rank())

    /**
     * Any other status, including ones added later, shares rank 2.
     */
    private fun SessionSummary.rank(): Int = when (status) {
        Status.WAITING -> 0
        Status.RUNNING -> 1
        else -> 2
    }
}
