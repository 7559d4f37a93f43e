/*
 * Draws one dashboard session row by list index, finding its agent and project in the snapshot and
 * picking the status to show. When archiving is offered, the row sits inside a swipe-to-archive
 * wrapper; otherwise it is drawn plain. The shared revealed state holds at most one session ref,
 * so revealing one row hides any other.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.AppController
import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.SessionSummary
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.Status
import com.alvefen.mobile.agentProfileLabel
import com.alvefen.mobile.line

internal class SessionItem(
    private val items: List<SessionSummary>,
    private val snapshot: Snapshot,
    private val controller: AppController,
    private val archiveAvailable: Boolean,
    private val revealed: MutableState<SessionRef?>,
    private val projectNames: Map<String, String>,
    private val sessionSort: DashboardSessionSort,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val summary = items[index]
        // With no matching agent, the subtitle falls back to the raw agent value from the session
        // ref.
        val agent = snapshot.agents.firstOrNull { it.id == summary.ref.agent }
        val project = snapshot.projects.firstOrNull { it.id == summary.projectId }
        // Only an explicit false overrides the session's own status
        val status = if (controller.online == false) Status.OFFLINE else summary.status
        val offersArchive = archiveAvailable && summary.offersArchive(agent, project)
        // A stored ref counts only while this row still offers archiving.
        val isRevealed = offersArchive && revealed.value == summary.ref

        // Null parts are dropped: agent Scout, profile label fast and project Docs give "Scout  ·
        // fast  ·  Docs", while with no agent match, profile or project only the ref's agent
        // remains.
        val row: @Composable (Modifier) -> Unit = { rowModifier ->
            val sub = listOfNotNull(
                agent?.name ?: summary.ref.agent,
                summary.profile?.let { agentProfileLabel(it, summary.ref.agent) },
                projectNames[project?.id],
            ).joinToString("  ·  ")

            SessionRow(
                title = summary.title,
                subtitle = sub,
                status = status,
                activityAt = summary.dashboardTimestamp(sessionSort),
                modifier = rowModifier,
            ) {
                // A tap always clears the shared reveal, and on a revealed row it only closes the
                // archive action instead of opening the session.
                revealed.value = null
                if (!isRevealed) {
                    controller.dismissError()
                    controller.open(summary.ref)
                    controller.refreshNow()
                }
            }
        }

        if (offersArchive) {
            SwipeArchiveRow(
                shape = SessionShape,
                revealed = isRevealed,
                disabled = controller.archiveBusy,
                archiving = controller.archivingSession == summary.ref,
                onDragStart = { if (isRevealed) revealed.value = null },
                onReveal = { isNowRevealed ->
                    if (isNowRevealed) {
                        revealed.value = summary.ref
                    } else if (isRevealed) {
                        // Clears only when this row held the reveal, so a hide on another row
                        // leaves that row's reveal in place.
                        revealed.value = null
                    }
                },
                onArchive = archiveSessionAction(controller, summary),
                content = row,
            )
        } else {
            // Without the swipe wrapper, the row is clipped and outlined here with the session
            // shape.
            row(Modifier.clip(SessionShape).border(1.dp, line, SessionShape))
        }
    }
}
