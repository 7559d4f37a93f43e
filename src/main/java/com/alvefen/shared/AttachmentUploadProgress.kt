/*
 * Keeps the confirmed byte count of each file in a batch. Callers read offset and nextChunkBytes,
 * send the chunk, then report the host's reply through accept.
 */
package com.alvefen.shared

class AttachmentUploadProgress(positions: List<UploadPosition>) {
    /**
     * If fileIds repeat, the last position wins, and totalBytes still counts every entry.
     */
    private val files = positions.associateBy { it.fileId }.toMutableMap()
    val totalBytes = positions.sumOf { it.length }
    val confirmedBytes: Long get() = files.values.sumOf { it.confirmed }
    val complete: Boolean get() = confirmedBytes == totalBytes

    /**
     * -1 marks an unknown file.
     */
    fun offset(fileId: String): Long = files[fileId]?.confirmed ?: -1

    fun nextChunkBytes(fileId: String): Int {
        val file = files[fileId] ?: return 0
        // Uploads are sent in chunks of at most 1 MiB.
        return minOf(file.length - file.confirmed, MobileRules.attachmentChunkBytes.toLong()).toInt()
    }

    fun accept(fileId: String, submittedOffset: Long, bytes: Int, confirmedOffset: Long): Boolean {
        val file = files[fileId] ?: return false
        // The chunk must start at the confirmed offset, and the host must confirm exactly offset
        // plus bytes.
        if (submittedOffset != file.confirmed || bytes !in 1..nextChunkBytes(fileId) || confirmedOffset != submittedOffset + bytes) return false
        files[fileId] = file.copy(confirmed = confirmedOffset)
        return true
    }
}
