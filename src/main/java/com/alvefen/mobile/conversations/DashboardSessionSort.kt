/*
 * Lists the orders the dashboard can sort its sessions in, each with the label its menu shows and
 * the comparator that sorts the list. Recent activity puts sessions that wait for a decision
 * first and running ones next, then the newest activity first; creation time puts the newest
 * created first. Ties fall back to recent activity, and missing times sort last.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.SessionSummary

enum class DashboardSessionSort(
    val label: String,
    val order: Comparator<SessionSummary>,
) {
    RECENT_ACTIVITY(
        "最近活动",
        ThenByRecentActivityComparator(StatusOrderComparator(), nullsLast(reverseOrder())),
    ),
    CREATED_AT(
        "创建时间",
        ThenByRecentActivityComparator(CreatedAtMsComparator(nullsLast(reverseOrder())), nullsLast(reverseOrder())),
    ),
}
