/*
 * Follows the same flow as addAttachments for a workspace's new-conversation draft, matched by
 * workspace pair and draft id: it prepares files on the IO dispatcher, appends them to the draft,
 * and records read failures in the draft.
 */
package com.alvefen.mobile

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addNewConversationAttachments(
    draft: NewConversationDraft,
    controller: AppController,
    expectedWorkspace: Pair<String, String>,
    selected: List<Uri>,
) {
    try {
        // Only this draft's existing attachments count against the 50,000,000-byte limit.
        val remaining =
            MAX_ATTACHMENT_BYTES -
                draft.attachments.files.sumOf { it.info.size }
        val files = withContext(Dispatchers.IO) {
            prepareNewConversationAttachmentFiles(controller, selected, remaining)
        }
        val attached = controller.updateWorkspaceNewDraft(
            expectedWorkspace,
            draft.id,
        ) { current ->
            current.copy(
                attachments = AttachmentDraft(current.attachments.files + files),
            )
        }
        // When the update is not applied, the prepared files are removed so they are not left
        // behind.
        if (!attached) {
            controller.removeTemporaryFiles(files)
        }
    } catch (error: Exception) {
        // Cancellation passes through; other errors stop loading and show the read error's message
        // or a fixed fallback.
        if (error is CancellationException) throw error
        controller.updateWorkspaceNewDraft(
            expectedWorkspace,
            draft.id,
        ) { current ->
            current.copy(
                attachments = current.attachments.copy(
                    preparing = false,
                    error = (error as? AttachmentReadError)?.message
                        ?: "无法读取所选附件，请重新选择。",
                ),
            )
        }
    }
}
