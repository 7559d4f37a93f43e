/*
 * Keeps attachment previews as files whose names are hashes of binding, session and attachment id.
 * When a file is read, its modification time is updated. Trimming deletes the oldest files first,
 * so the entries read most recently are the last to go. Each store writes to a temporary file,
 * renames it into place, and then trims the directory to maxBytes. closeAndClear sets a flag that
 * turns every later call into a no-op. The public methods synchronize on the instance, and store
 * reaches the same lock through its private overload.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import java.io.File
import java.io.IOException
import org.json.JSONArray

private const val PREVIEW_CACHE_BYTES = 128L * 1024L * 1024L

/// Deterministic storage key for a cached preview, scoped to its binding and session.
internal fun attachmentCacheKey(
    binding: Binding,
    ref: SessionRef,
    id: String,
): String {
    // Each value is quoted inside a JSON array, so separators within a value cannot make two
    // different tuples encode the same string. binding.key enters only as its attachmentSha256
    // output.
    val value = JSONArray(
        listOf(
            binding.url,
            binding.room,
            binding.device,
            attachmentSha256(binding.key),
            ref.agent,
            ref.id,
            id,
        ),
    ).toString()
    return attachmentSha256(value.toByteArray(Charsets.UTF_8))
}

/** Deletes oldest files, preserving the newest file, until the total size is within [maxBytes]. */
internal fun trimAttachmentCache(
    files: List<File>,
    newest: File,
    maxBytes: Long,
) {
    // The newest file counts toward the total, so it can push every other file out. Example with
    // maxBytes 128 MB: files of 40, 50 and 60 MB (newest) total 150 MB. Deleting the 40 MB file
    // leaves 110 MB, and trimming stops there.
    var total = files.sumOf(File::length)
    files.filter { it != newest }
        .sortedBy(File::lastModified)
        .forEach { file ->
            if (total <= maxBytes) return
            val size = file.length()
            // If a delete fails, the total is unchanged and trimming moves on to the next oldest
            // file.
            if (file.delete()) total -= size
        }
}

/** Small disk cache for attachment previews. */
internal class AttachmentPreviewCache(
    private val directory: File,
    private val maxBytes: Long = PREVIEW_CACHE_BYTES,
) {
    private var closed = false

    @Synchronized fun find(
        binding: Binding,
        ref: SessionRef,
        id: String,
    ): File? = file(binding, ref, id).takeIf { !closed && it.isFile && it.length() > 0L }?.also {
        // Touching the file makes an entry that was just read the last one to be evicted.
        it.setLastModified(System.currentTimeMillis())
    }

    fun store(binding: Binding, ref: SessionRef, id: String, source: File) {
        store(file(binding, ref, id)) { target ->
            source.inputStream().use { input -> target.outputStream().use(input::copyTo) }
        }
    }

    fun store(
        binding: Binding,
        ref: SessionRef,
        id: String,
        bytes: ByteArray,
    ) {
        store(file(binding, ref, id)) { target -> target.writeBytes(bytes) }
    }

    @Synchronized fun remove(
        binding: Binding,
        ref: SessionRef,
        id: String,
    ) {
        if (!closed) file(binding, ref, id).delete()
    }

    /** Permanently closes this cache and deletes its directory. */
    @Synchronized fun closeAndClear() {
        closed = true
        directory.deleteRecursively()
    }

    private fun file(
        binding: Binding,
        ref: SessionRef,
        id: String,
    ): File = File(directory, attachmentCacheKey(binding, ref, id))

    @Synchronized private fun store(destination: File, write: (File) -> Unit) {
        if (closed) return
        // The first non-empty write for a key wins, and later stores for that key do nothing.
        if (destination.isFile && destination.length() > 0L) return
        if (!directory.isDirectory && !directory.mkdirs()) return
        try {
            // The temporary file lives in the cache directory, so the rename stays in one
            // directory and find never sees a partly written entry.
            val temporary = File.createTempFile("preview-", ".tmp", directory)
            try {
                write(temporary)
                val written = temporary.length()
                // Empty or oversized writes are never renamed into place. After a successful
                // rename the temporary path no longer exists, so the finally block cleans up only
                // after a failure.
                if (written <= 0L || written > maxBytes || !temporary.renameTo(destination)) return
                trim(destination)
            } finally {
                temporary.delete()
            }
        } catch (e: IOException) {
            // A failed write only leaves the entry uncached.
        }
    }

    private fun trim(newest: File) {
        // Files in a directory that cannot be listed are not trimmed.
        val files = directory.listFiles()?.filter(File::isFile).orEmpty()
        trimAttachmentCache(files, newest, maxBytes)
    }
}
