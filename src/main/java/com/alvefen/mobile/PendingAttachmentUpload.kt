/*
 * Holds the mutable state of one attachment upload: its files, running job, failure count, retry
 * time and whether it waits for a binding.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.Job

internal class PendingAttachmentUpload(
    var ref: SessionRef,
    val id: String,
    var uploadId: String,
    var binding: Binding,
    val files: List<DraftAttachment>,
    var job: Job? = null,
    var failures: Int = 0,
    var retryAt: Long = 0L,
    var waitingForBinding: Boolean = false,
)
