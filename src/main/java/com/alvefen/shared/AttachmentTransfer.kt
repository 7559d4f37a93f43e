/*
 * Checks upload positions returned for a resume and maps upload failures to a next step and a
 * retry delay.
 */
package com.alvefen.shared

object AttachmentTransfer {
    fun resumeUpload(requestedId: String, responseId: String, positions: List<UploadPosition>): AttachmentUploadProgress? {
        // The ids must match and there must be between 1 and 5 files.
        if (requestedId.isBlank() || requestedId != responseId || positions.size !in 1..MobileRules.maxAttachments) return null
        if (positions.any { it.fileId.isBlank() || it.length !in 0..MobileRules.maxAttachmentBytes || it.confirmed !in 0..it.length }) return null
        // A repeated fileId rejects the whole batch.
        if (positions.map { it.fileId }.toSet().size != positions.size) return null
        // The combined length has the same 50,000,000-byte cap as each single file.
        if (positions.sumOf { it.length } > MobileRules.maxAttachmentBytes) return null
        return AttachmentUploadProgress(positions)
    }

    /**
     * Order matters: 401, 403 and 410 come first, then the exact host message, then transient
     * causes; anything else stops.
     */
    fun failure(httpStatus: Int, transportLost: Boolean, deliveryUnknown: Boolean, hostMessage: String): UploadFailure = when {
        httpStatus in listOf(401, 403, 410) -> UploadFailure.WAIT_FOR_BINDING
        hostMessage == "附件上传不存在或已过期。" -> UploadFailure.REPLACE_BATCH
        transportLost || deliveryUnknown || httpStatus in listOf(404, 408, 429, 500, 502, 503, 504) || hostMessage.startsWith("附件通道暂不可用") -> UploadFailure.RETRY
        else -> UploadFailure.STOP
    }

    /**
     * The delay grows with consecutive failures; counts of 0, below 0 or above 5 get 10,000 ms.
     */
    fun retryDelayMilliseconds(failureCount: Int): Long = when (failureCount) {
        1 -> 350
        2 -> 1_200
        3, 4, 5 -> 2_400
        else -> 10_000
    }
}
