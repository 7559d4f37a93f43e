/*
 * Holds one queued message, its attachments and flags for cancel and send-now actions.
 */
package com.alvefen.mobile

data class QueueItem(
    val id: String,
    val text: String,
    val attachments: List<AttachmentInfo>,
    val canCancel: Boolean,
    val canSendNow: Boolean = false,
    val sendNowPending: Boolean = false,
    val attachmentsUnavailable: Boolean = false
)
