/*
 * Chains two sort keys: the primary session comparator decides, and recentActivityAtMs is
 * consulted only on a tie.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionSummary

internal class ThenByRecentActivityComparator(
    private val primary: Comparator<SessionSummary>,
    private val secondary: Comparator<Long?>
) : Comparator<SessionSummary> {
    override fun compare(first: SessionSummary, second: SessionSummary): Int {
        val primaryOrder = primary.compare(first, second)
        // With a status primary, two RUNNING sessions both rank 1, compare as 0, and fall through
        // to activity time.
        if (primaryOrder != 0) return primaryOrder
        return secondary.compare(first.recentActivityAtMs(), second.recentActivityAtMs())
    }
}
