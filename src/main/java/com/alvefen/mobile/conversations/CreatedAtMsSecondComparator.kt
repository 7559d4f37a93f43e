/*
 * Orders sessions by createdAtMs alone, using the supplied Long comparator for direction and tie
 * results. No other session field is read.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionSummary

private class CreatedAtMsSecondComparator(private val comparator: Comparator<Long?>) : Comparator<SessionSummary> {
    override fun compare(first: SessionSummary, second: SessionSummary): Int {
        return comparator.compare(first.createdAtMs, second.createdAtMs)
    }
}
