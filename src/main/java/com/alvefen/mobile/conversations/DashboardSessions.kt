/*
 * Filters, sorts and labels the sessions a dashboard lists, and decides whether one may be
 * archived. Archived sessions are left out of every list, option set and archive check. The chosen
 * sort picks both the timestamp shown and the list order.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.Agent
import com.alvefen.mobile.ArchiveProvider
import com.alvefen.mobile.Project
import com.alvefen.mobile.SessionSummary
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.Status
import com.alvefen.shared.MobileRules

/**
 * Falls back to the update time when no message time is set, so it is null only when both are.
 */
internal fun SessionSummary.recentActivityAtMs(): Long? = lastMessageAtMs ?: updatedAtMs

fun SessionSummary.dashboardTimestamp(sort: DashboardSessionSort): Long? =
    if (sort == DashboardSessionSort.RECENT_ACTIVITY) recentActivityAtMs() else createdAtMs

/**
 * A null project or agent id drops that filter, and equal keys keep their input order.
 */
fun List<SessionSummary>.dashboardSessions(projectId: String?, agentId: String?, sort: DashboardSessionSort): List<SessionSummary> =
    filter { session ->
        !session.archived &&
            (projectId == null || session.projectId == projectId) &&
            (agentId == null || session.ref.agent == agentId)
    }.sortedWith(sort.order)

fun List<SessionSummary>.hasDashboardSessions(projectId: String?): Boolean =
    any { !it.archived && (projectId == null || it.projectId == projectId) }

fun Snapshot.dashboardAgentOptions(): List<Pair<String, String>> {
    val names = linkedMapOf<String, String>()
    agents.forEach { agent -> names[agent.id] = agent.name }
    sessions.forEach { session ->
        val id = session.ref.agent
        // Declared agents come first with their names; an unknown, non-optional agent on an
        // unarchived session is added once under its raw id.
        if (!session.archived && id !in names && !MobileRules.isOptionalAgent(id)) {
            names[id] = id
        }
    }
    return names.toList()
}

// Archiving requires agent support; the remaining rules depend on which provider owns the session.
fun SessionSummary.offersArchive(agent: Agent?, project: Project?): Boolean =
    agent?.capabilities?.archive == true &&
        !archived &&
        when (ref.agent) {
            ArchiveProvider.CLAUDE.agentId -> true
            // A null project fails this check.
            ArchiveProvider.CODEX.agentId -> project?.readOnly == false &&
                (canSend || status == Status.RUNNING || status == Status.WAITING)
            else -> project?.readOnly == false && canArchive == true
        }
