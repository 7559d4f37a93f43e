/*
 * Stores each file of a pending upload in turn. Images go to the preview cache, and other files go
 * to the file cache through a lambda that copies the file's stream into the staged cache file.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.uploadAttachmentFiles(
    upload: PendingAttachmentUpload,
    cache: AttachmentPreviewCache,
    binding: Binding,
    ref: SessionRef,
    fileCache: AttachmentFileCache
) {
    upload.files.forEach { file ->
        ensureActive()
        if (file.info.isImage) {
            cache.store(binding, ref, file.info.id, file.file)
        } else {
            try {
                fileCache.store(binding, ref, file.info) { target -> file.file.inputStream().use { input -> target.outputStream().use { input.copyAttachment(it) } } }
            } catch (failure: IOException) {
                // A file that fails to store is skipped; the rest are still stored.
            }
        }
    }
}
