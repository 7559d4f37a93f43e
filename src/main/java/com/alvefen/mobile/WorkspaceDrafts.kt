/*
 * Groups per-conversation workspace state into one immutable snapshot. Most maps are keyed by
 * SessionRef, uploads and first-message submissions by plain strings, alongside optional settings.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.HostSettings

internal data class WorkspaceDrafts(
    val outbox: Map<SessionRef, OutgoingMessages>,
    val modes: Map<SessionRef, ConversationMode>,
    val drafts: Map<SessionRef, ConversationDraft>,
    val attachmentDrafts: Map<SessionRef, AttachmentDraft>,
    val uploads: Map<String, PendingAttachmentUpload>,
    val firstMessages: Map<String, FirstMessageSubmission>,
    val sessionDetails: Map<SessionRef, Session>,
    val newDraft: NewConversationDraft?,
    val settings: HostSettings?,
    val settingsAt: Long?,
)
