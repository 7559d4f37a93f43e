/*
 * Restores the attachment draft of a queued message. It copies the local files when a local list
 * is given, and otherwise fetches them from the relay. The result is installed only if the
 * session, the binding and the `preparing` placeholder are all still current. The `preparing`
 * draft acts as a token in the controller's shared attachmentDrafts map, so a stale restore
 * deletes its files instead of overwriting a newer draft. The finally block puts `old` back
 * whenever the placeholder is still in place.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import java.io.IOException
import java.util.concurrent.CancellationException

internal class RestoreDraftAction(
    private val local: List<DraftAttachment>?,
    private val controller: AppController,
    private val connection: Binding,
    private val ref: SessionRef,
    private val message: OutgoingMessage,
    private val preparing: AttachmentDraft,
    private val old: AttachmentDraft,
    private val onReady: () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            // Falls back to fetching the attachments from the relay when no local copy could be made.
            val restored =
                try {
                    local?.let { copyQueuedFiles(controller.getApplication(), it) }
                } catch (error: IOException) {
                    null
                } ?: restoreQueuedFiles(
                    controller.getApplication(),
                    controller.relayClient(connection),
                    ref,
                    message.requestId,
                    message.attachments,
                )
            // All three checks must hold. For example, if the user switched sessions or
            // reconnected while the fetch ran, the restored files are removed rather than
            // installed.
            if (controller.selected == ref && controller.binding === connection &&
                controller.attachmentDrafts[ref] === preparing
            ) {
                controller.attachmentDrafts[ref] = AttachmentDraft(restored)
                // The previous draft's temporary files are released only after the new draft has
                // replaced it.
                controller.removeTemporaryFiles(old.files)
                onReady()
            } else {
                controller.removeTemporaryFiles(restored)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine stops, and the finally block still
            // restores the old draft.
            if (error is CancellationException) throw error
            if (controller.selected == ref) {
                controller.setActionError(
                    (error as? AttachmentReadError)?.message ?: controller.describe(error),
                )
            }
        } finally {
            if (controller.attachmentDrafts[ref] === preparing) {
                controller.attachmentDrafts[ref] = old
            }
        }
    }
}
