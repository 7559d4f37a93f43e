/*
 * Clears a draft's cached image previews and cached non-image files for one session, keyed by the
 * upload's binding.
 */
package com.alvefen.mobile

internal fun clearAttachmentCaches(
    images: List<DraftAttachment>,
    upload: PendingAttachmentUpload,
    cache: AttachmentPreviewCache,
    ref: SessionRef,
    fileCache: AttachmentFileCache,
) {
    for (image in images) cache.remove(upload.binding, ref, image.info.id)
    // Image files are skipped here because their previews were removed by id above.
    for (file in upload.files.filterNot { it.info.isImage }) {
        fileCache.remove(upload.binding, ref, file.info)
    }
}
