/*
 * Runs one attachment upload from local preparation through the relay transfer to submitting the
 * outgoing message, and records the failure state if any step throws. Preparation runs on the IO
 * dispatcher, then the files go to the relay under the upload's current id, and a REPLACE_BATCH
 * rejection gets one more attempt under a fresh id. Each step that touches the controller first
 * checks that its binding is still the one this upload started with. Otherwise the work ends
 * quietly. The upload's id, failure count, retry time and job are shared state written here.
 */
package com.alvefen.mobile

import android.os.SystemClock
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayRejected
import com.alvefen.shared.AttachmentTransfer
import com.alvefen.shared.UploadFailure
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun attachmentUploadWork(
    uploadBinding: Binding,
    controller: AppController,
    upload: PendingAttachmentUpload,
    ref: SessionRef,
    cache: AttachmentPreviewCache,
    fileCache: AttachmentFileCache,
    message: OutgoingMessage,
) {
    try {
        withContext(Dispatchers.IO) {
            uploadAttachmentFiles(upload, cache, uploadBinding, ref, fileCache)
        }
        val client = controller.relayClient(uploadBinding)
        try {
            transferAttachments(client, ref, upload, message, controller, uploadBinding)
        } catch (rejected: RelayRejected) {
            // Any other rejection, or a rejection on the second attempt, falls through to the
            // outer catch below.
            if (rejected.uploadFailure() != UploadFailure.REPLACE_BATCH) throw rejected
            // Retry once under a new upload id, unless the binding has changed meanwhile.
            if (controller.binding === uploadBinding) {
                // This is set before the call because transferAttachments reads upload.uploadId,
                // so the retry sends the new id.
                upload.uploadId = UUID.randomUUID().toString()
                transferAttachments(client, ref, upload, message, controller, uploadBinding)
            } else return
        }
        // Wait for the controller to become idle before submitting.
        while (controller.working) delay(50)
        // The message is submitted only if this upload is still the one registered under its id
        // and the binding is unchanged, so a replaced or removed upload never sends.
        if (controller.attachmentUploads[upload.id] === upload && controller.binding === uploadBinding) {
            controller.currentAttachmentMessage(ref, upload)?.let {
                controller.submit(
                    ref,
                    it.copy(
                        status = DeliveryStatus.SENDING,
                    ),
                    upload,
                )
            }
        }
    } catch (failure: Exception) {
        // Cancellation is rethrown so that it is never recorded as an upload failure.
        if (failure is CancellationException) throw failure
        if (controller.binding === uploadBinding) {
            val failureKind = failure.uploadFailure()
            upload.waitingForBinding = failureKind == UploadFailure.WAIT_FOR_BINDING &&
                uploadBinding.accountConnection != null
            val retry = failureKind == UploadFailure.RETRY
            upload.failures += 1
            // The failure count is raised first, so the first failure asks for the delay for 1.
            // Without a retry, Long.MAX_VALUE keeps retryAt from ever coming due.
            upload.retryAt = if (retry) {
                SystemClock.elapsedRealtime() + AttachmentTransfer.retryDelayMilliseconds(upload.failures)
            } else Long.MAX_VALUE
            controller.currentAttachmentMessage(ref, upload)?.let {
                controller.putOutgoing(
                    ref,
                    it.copy(
                        status = if (retry || upload.waitingForBinding) {
                            DeliveryStatus.UPLOAD_WAITING
                        } else {
                            if (it.resumeOnSend) {
                                DeliveryStatus.FAILED
                            } else {
                                DeliveryStatus.UPLOAD_FAILED
                            }
                        },
                        error = controller.describe(failure),
                    ),
                )
            }
            if (upload.waitingForBinding) controller.accounts.noteTransportLost(uploadBinding)
        }
    } finally {
        // The job is cleared only if it is still this coroutine's job, so a newer job already
        // stored for the upload is kept.
        if (upload.job === currentCoroutineContext()[Job]) upload.job = null
    }
}

private suspend fun transferAttachments(
    client: RelayClient,
    ref: SessionRef,
    upload: PendingAttachmentUpload,
    message: OutgoingMessage,
    controller: AppController,
    binding: Binding,
) = client.uploadAttachments(
    ref, upload.uploadId, upload.files, message.resumeOnSend,
    { bytes -> controller.transferAttachment(binding, ref, upload, bytes) },
)
