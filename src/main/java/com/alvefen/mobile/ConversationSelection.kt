/*
 * Tracks the shown session: ref moves on continueTo while screenRef stays fixed, and
 * handoffHistory can hold a frozen read-only copy of the source.
 */
package com.alvefen.mobile

data class ConversationSelection(
    val ref: SessionRef,
    val screenRef: SessionRef = ref,
    val handoffHistory: Session? = null,
) {
    fun continueTo(target: SessionRef, source: Session?, projectId: String?): ConversationSelection {
        // A source not matching ref yields a plain switch to target; otherwise its messages and
        // timeline seed a READONLY preview, preferring its own projectId.
        val sourceSession = source?.takeIf { it.ref == ref } ?: return ConversationSelection(target, screenRef)
        val previewTarget = Session(
            target,
            sourceSession.title,
            Status.READONLY,
            false,
            sourceSession.messages,
            emptyList(),
            sourceSession.model,
            sourceSession.effort,
            sourceSession.models,
            sourceSession.timeline,
            mode = sourceSession.mode,
            canDraft = sourceSession.showsComposerInput,
            projectId = sourceSession.projectId ?: projectId,
            supportsModeSend = sourceSession.supportsModeSend,
            continuedFrom = ref.id,
        )
        return ConversationSelection(target, screenRef, previewTarget)
    }

    fun withTargetDetails(details: Session): ConversationSelection {
        val frozenHistory = handoffHistory ?: return this
        // Frozen history is dropped once target has display turns, or if it has none itself.
        return if (details.displayTurns().isNotEmpty() || frozenHistory.displayTurns().isEmpty()) copy(handoffHistory = null) else this
    }

    fun displaySession(details: Session?): Session? {
        val frozenHistory = handoffHistory ?: return details
        // Frozen messages and timeline overlay live details; with null details the frozen session
        // is shown.
        return details
            ?.copy(messages = frozenHistory.messages, timeline = frozenHistory.timeline)
            ?: frozenHistory
    }
}
