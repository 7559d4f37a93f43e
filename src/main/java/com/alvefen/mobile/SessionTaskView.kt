/*
 * Builds the TaskView for a session's selected turn, ordering its steps newest first and singling
 * out the current step from the session status.
 */
package com.alvefen.mobile

import java.util.concurrent.CancellationException

/**
 * 512 KiB, that is 524288 bytes, the largest inline frame preview accepted.
 */
const val MAX_TASK_FRAME_BYTES = 512 * 1024L

// Prefetch failures are ignored; cancellation still propagates.
suspend fun prefetchTaskFrames(frames: List<TaskViewItem>, read: suspend (TaskViewItem) -> ByteArray) =
    frames.forEach { try { read(it) } catch (error: CancellationException) { throw error } catch (ignored: Exception) {} }

fun Session.taskView(includeFrames: Boolean = true): TaskView {
    val turns = displayTurns()
    // The task-view page's turn wins, otherwise the last displayed turn; an id not among the turns
    // yields no turn and so no steps.
    val turnId = taskViewPage?.turnId ?: turns.lastOrNull()?.id
    val turn = turns.lastOrNull { it.id == turnId }
    val activity = turn?.activity?.associateBy { it.id }.orEmpty()
    val source = turn?.processActivity(false, true)?.steps?.asReversed().orEmpty()
    // Reorder by activityOrder only when every step has one; otherwise the reversed order stands.
    val ordered = if (source.all { activity[it.id]?.activityOrder != null }) {
        source.sortedByDescending { activity[it.id]?.activityOrder }
    } else source
    val steps = ordered.map { TaskViewStep(it, activity[it.id]?.timestampMs) }
    val current = when {
        status == Status.WAITING -> steps.firstOrNull { it.step.state != "running" } ?: steps.firstOrNull()
        // A step counts as current here only while the turn runs and no approvals are pending.
        status == Status.RUNNING && turn?.status == TurnStatus.RUNNING && approvals.isEmpty() ->
            steps.firstOrNull { it.step.state == "running" } ?: steps.firstOrNull { it.step.state == null }

        else -> null
    }
    return TaskView(
        turnId,
        taskViewPage,
        current,
        steps.filterNot { it === current },
        if (includeFrames) taskViewFrames.filter { it.turnId == turnId } else emptyList()
    )
}
