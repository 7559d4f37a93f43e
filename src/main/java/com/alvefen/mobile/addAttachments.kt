/*
 * Adds picked files to a session's attachment draft: files are prepared on the IO dispatcher
 * within a 50,000,000-byte total, appended to the draft, and deleted if the draft update is not
 * applied.
 */
package com.alvefen.mobile

import android.net.Uri
import com.alvefen.mobile.connection.Binding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addAttachments(
    draft: AttachmentDraft,
    controller: AppController,
    expectedBinding: Binding,
    key: SessionRef,
    selected: List<Uri>,
) {
    try {
        // Remaining budget: 50,000,000 minus 12,000,000 already attached leaves 38,000,000.
        val remaining =
            MAX_ATTACHMENT_BYTES - draft.files.sumOf { it.info.size }
        val files = withContext(Dispatchers.IO) {
            prepareAttachmentFiles(controller, selected, remaining)
        }
        val attached = controller.updateAttachmentDraft(
            expectedBinding,
            key,
        ) { current -> AttachmentDraft(current.files + files) }
        if (!attached) {
            controller.removeTemporaryFiles(files)
        }
    } catch (error: Exception) {
        // Rethrow cancellation so the coroutine still stops instead of recording an error.
        if (error is CancellationException) throw error
        controller.updateAttachmentDraft(expectedBinding, key) { draft ->
            draft.copy(
                preparing = false,
                error = (error as? AttachmentReadError)?.message
                    ?: "无法读取所选附件，请重新选择。",
            )
        }
    }
}
