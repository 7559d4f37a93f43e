/*
 * Immutable snapshot of draft attachments with preparing, restoring and error state.
 */
package com.alvefen.mobile

data class AttachmentDraft(
    val files: List<DraftAttachment> = emptyList(),
    val preparing: Boolean = false,
    val error: String? = null,
    val restoring: Boolean = false,
)
