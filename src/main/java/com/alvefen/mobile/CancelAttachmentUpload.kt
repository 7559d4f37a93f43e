/*
 * Cancels a draft's upload, moving cache removal to the IO dispatcher and swallowing relay
 * failures.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Waits for the upload job, clears cached previews and files, then asks the relay to cancel the upload. */
internal suspend fun cancelAttachmentUpload(
    job: Job?,
    images: List<DraftAttachment>,
    upload: PendingAttachmentUpload,
    cache: AttachmentPreviewCache,
    ref: SessionRef,
    fileCache: AttachmentFileCache,
    relayClient: (Binding) -> RelayClient,
) {
    // Joining first lets the upload job finish before its cache entries are removed; a null job
    // skips the wait.
    job?.join()
    withContext(Dispatchers.IO) { clearAttachmentCaches(images, upload, cache, ref, fileCache) }
    runCatching { relayClient(upload.binding).call("attachmentCancel", ref.params().put("uploadId", upload.uploadId)) }
}
