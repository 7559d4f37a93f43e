/*
 * Adapts dashboard filter, sort and session state to DashboardSessionMenu, passing selection
 * callbacks straight through.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.Composable

import com.alvefen.mobile.SessionSummary

import kotlin.Pair

@Composable
internal fun DashboardSessionMenuItem(
    agentOptions: List<Pair<String, String>>,
    agentFilter: String?,
    sort: DashboardSessionSort,
    sessions: List<SessionSummary>,
    onAgentSelected: (String?) -> Unit,
    onSortSelected: (DashboardSessionSort) -> Unit,
) {
    // canSortByCreation is true when the list is empty or any summary has createdAtMs; for example
    // [null, 5] gives true and [null, null] gives false.
    DashboardSessionMenu(
        agents = agentOptions,
        agentFilter = agentFilter,
        sort = sort,
        canSortByCreation = sessions.isEmpty() || sessions.any { summary -> summary.createdAtMs != null },
        onAgentSelected = onAgentSelected,
        onSortSelected = onSortSelected,
    )
}
