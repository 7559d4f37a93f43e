/*
 * Checks each download chunk against the running offset, a size cap and the total declared by
 * earlier accepted chunks.
 */
package com.alvefen.shared

class AttachmentDownloadProgress(
    private val maximumBytes: Long,
    expectedTotal: Long,
    private val allowsEmpty: Boolean,
) {
    private var declaredTotal = expectedTotal

    var offset = 0L
        private set

    var complete = false
        private set

    /**
     * Returns the byte count the next chunk must have, or -1 when it goes backwards, runs past the
     * total, is too large or changes the total.
     */
    fun expectedChunkBytes(total: Long, nextOffset: Long): Int {
        if (complete || total !in 0..maximumBytes) return -1
        if (declaredTotal != -1L && declaredTotal != total) return -1
        if (offset > nextOffset || nextOffset > total) return -1
        val bytes = nextOffset - offset
        // A single chunk may carry at most 96 KiB.
        if (bytes > 98_304L) return -1
        // An empty chunk passes only when it completes an empty file and allowsEmpty is set.
        if (nextOffset == offset && (!allowsEmpty || total != 0L)) return -1
        return bytes.toInt()
    }

    fun accept(total: Long, nextOffset: Long, bytes: Int): Boolean {
        // Negative counts are refused first, so the -1 result never counts as a match.
        if (bytes < 0 || bytes != expectedChunkBytes(total, nextOffset)) return false
        declaredTotal = total
        offset = nextOffset
        // For example, total 100, offset 60 and nextOffset 100 expect 40 bytes and finish the
        // download.
        complete = nextOffset == total
        return true
    }
}
