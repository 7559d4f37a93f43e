/*
 * Fills a cache entry for an attachment by copying the draft's local file when it still exists, or
 * else by downloading the bytes through the relay under the upload id.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.storeAttachmentFile(
    cache: AttachmentFileCache,
    binding: Binding,
    ref: SessionRef,
    info: AttachmentInfo,
    pending: DraftAttachment?,
    uploadId: String?,
    relayClient: (Binding) -> RelayClient,
): File = cache.store(binding, ref, info) { file ->
    val source = pending?.file?.takeIf(File::isFile)
    if (source != null) {
        FileInputStream(source).use { input -> FileOutputStream(file).use { output -> input.copyAttachment(output) } }
    } else {
        // With no readable draft file and no upload id there is nothing to fetch, so filling the
        // cache fails with AttachmentReadError.
        val id = uploadId ?: throw AttachmentReadError("暂时找不到此文件。")
        FileOutputStream(file).use { output ->
            relayClient(binding).downloadAttachment(ref, id, info, output)
        }
    }
}
