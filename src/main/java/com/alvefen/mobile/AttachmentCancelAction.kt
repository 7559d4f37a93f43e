/*
 * Sends a best-effort attachmentCancel request over the upload's binding. A null params value or
 * any failure of the call is swallowed by runCatching.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient
import org.json.JSONObject

private class AttachmentCancelAction(
    private val upload: PendingAttachmentUpload,
    private val params: JSONObject?,
) {
    suspend operator fun invoke() {
        // Best effort: any failure of the cancel request is ignored.
        runCatching {
            RelayClient(upload.binding).call("attachmentCancel", params!!)
        }
    }
}
