/*
 * Picks the file to save for an attachment image: a non-empty local draft file if there is one,
 * otherwise the preview cache's entry for this session and attachment.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import java.io.File

internal suspend fun attachmentImageSaveFile(
    local: DraftAttachment?,
    cache: AttachmentPreviewCache,
    connection: Binding,
    ref: SessionRef,
    attachment: AttachmentInfo,
): File? {
    val localFile = local?.file?.takeIf { it.isFile && it.length() > 0L }
    return localFile ?: cache.find(connection, ref, attachment.id)
}
