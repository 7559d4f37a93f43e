/*
 * Cancels a first-message upload on the relay after its job ends.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import kotlinx.coroutines.Job

/** Asks the relay to cancel a first-message upload once its job has finished. */
internal suspend fun cancelFirstMessageUpload(
    job: Job?,
    submission: FirstMessageSubmission,
    uploadId: String,
    relayClient: (Binding) -> RelayClient,
) {
    job?.join()
    // A failed cancel request is dropped, not thrown to the caller.
    runCatching {
        relayClient(submission.binding).call("attachmentCancel", submission.scope().put("uploadId", uploadId))
    }
}
