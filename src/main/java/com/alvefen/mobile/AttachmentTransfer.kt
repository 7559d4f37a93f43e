/*
 * Updates the byte count on the outgoing attachment message on the main thread. It does nothing
 * unless the controller's binding is the same object as the given upload binding and a current
 * message exists.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppController.transferAttachment(
    uploadBinding: Binding,
    ref: SessionRef,
    upload: PendingAttachmentUpload,
    bytes: Long
) {
    withContext(Dispatchers.Main.immediate) {
        if (binding === uploadBinding) {
            currentAttachmentMessage(ref, upload)?.let { current ->
                putOutgoing(ref, current.copy(uploadedBytes = bytes))
            }
        }
    }
}
