/*
 * Keeps attachment files in one directory, named by a key built from binding, session and
 * attachment id. store returns an existing hit, or stages a prefixed temp file, lets the caller
 * fill it, then publishes it by renaming it to the final name. Publishing also trims the directory
 * against the byte limit. Every directory operation is synchronized on the instance. After
 * closeAndClear, the closed flag makes lookups return null and writes throw.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

import java.io.File
import java.io.IOException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

class AttachmentFileCache(
    private val directory: File,
    private val maxBytes: Long = FILE_CACHE_LIMIT,
) {
    private var closed = false

    @Synchronized
    fun find(binding: Binding, ref: SessionRef, attachment: AttachmentInfo): File? {
        if (closed) return null
        // A file only counts as a hit when its length equals the declared size, and each hit
        // refreshes its modification time.
        return file(binding, ref, attachment)
            .takeIf { it.isFile && it.length() == attachment.size }
            ?.also { it.setLastModified(System.currentTimeMillis()) }
    }

    @Synchronized
    fun stage(): File {
        if (closed || (!directory.isDirectory && !directory.mkdirs())) {
            throw IOException("附件缓存不可用。")
        }
        return File.createTempFile(INCOMPLETE_FILE_PREFIX, ".tmp", directory)
    }

    @Synchronized
    fun publish(binding: Binding, ref: SessionRef, attachment: AttachmentInfo, staged: File): File {
        // A partial or oversized download is never renamed into place, so no cached file can
        // exceed maxBytes.
        if (
            closed ||
            !staged.isFile || staged.length() != attachment.size ||
            attachment.size > maxBytes
        ) {
            throw IOException("附件文件不完整。")
        }
        // If the same key was published meanwhile, that file wins, and the staged copy is left for
        // the caller's finally to delete.
        find(binding, ref, attachment)?.let {
            return it
        }
        val target = file(binding, ref, attachment)
        if (!staged.renameTo(target)) throw IOException("无法保存附件缓存。")
        // Staged temp files are filtered out, so transfers still in progress are never trimmed.
        trimAttachmentCache(
            directory.listFiles().orEmpty().filter {
                it.isFile && !it.isIncomplete()
            },
            target,
            maxBytes,
        )
        return target
    }

    suspend fun store(
        binding: Binding,
        ref: SessionRef,
        attachment: AttachmentInfo,
        write: suspend (File) -> Unit,
    ): File {
        find(binding, ref, attachment)?.let {
            return it
        }
        val staged = stage()
        // The staged file is removed in every case; after a successful publish it has already been renamed.
        return try {
            write(staged)
            // Checking cancellation here keeps a cancelled download from being published; the
            // finally then removes it.
            coroutineContext.ensureActive()
            publish(binding, ref, attachment, staged)
        } finally {
            staged.delete()
        }
    }

    @Synchronized
    fun remove(binding: Binding, ref: SessionRef, attachment: AttachmentInfo) {
        if (!closed) file(binding, ref, attachment).delete()
    }

    @Synchronized
    fun removeIncomplete() {
        directory.listFiles().orEmpty().filter { it.isIncomplete() }.forEach { it.delete() }
    }

    @Synchronized
    fun closeAndClear() {
        closed = true
        directory.deleteRecursively()
    }

    private fun file(binding: Binding, ref: SessionRef, attachment: AttachmentInfo): File {
        val key = attachmentCacheKey(binding, ref, attachment.id)
        // Keeps the suffix after the last dot only if it is 1–16 ASCII letters or digits. For
        // example, "x.tar.gz" gives ".gz", while a name without a dot yields "" and gets no
        // extension.
        val extension = safeAttachmentName(attachment.name)
            .substringAfterLast('.', "")
            .takeIf(safeExtension::matches)
            ?.let { ".$it" }
            .orEmpty()
        return File(directory, "$key$extension")
    }

    private fun File.isIncomplete(): Boolean = name.startsWith(INCOMPLETE_FILE_PREFIX)
}
