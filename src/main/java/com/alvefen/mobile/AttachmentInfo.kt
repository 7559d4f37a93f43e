/*
 * Parses attachment metadata from JSON and writes a reduced copy back. from returns null when any
 * core field is missing, has the wrong type, is blank, or has an out-of-range size. The optional
 * upload ids pass only when they match attachmentUploadIdPattern, and they decide which further
 * fields survive.
 */
package com.alvefen.mobile

import org.json.JSONObject

/**
 * Attachment metadata on a message, parsed from JSON.
 * Preview and download upload ids are kept only when they match the upload id pattern;
 * the Markdown path is kept only alongside a preview.
 */
data class AttachmentInfo(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val previewUploadId: String? = null,
    val sizeKnown: Boolean = true,
    val downloadUploadId: String? = null,
    val markdownPath: String? = null,
) {
    /**
     * A valid preview makes this true even when mime is not an image type.
     */
    val isImage: Boolean get() = previewUploadId != null || mime.startsWith("image/")

    /**
     * Only the four core fields are written, so passing this output back through from gives
     * sizeKnown true and null preview, download and Markdown values.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("mime", mime)
        .put("size", size)

    companion object {
        fun from(json: JSONObject): AttachmentInfo? {
            val id = json.opt("id") as? String ?: return null
            val name = json.opt("name") as? String ?: return null
            val mime = json.opt("mime") as? String ?: return null
            val size = json.integer("size") ?: return null
            // The bounds are inclusive: a size of 0 is accepted, while 50,000,001 is rejected.
            if (id.isBlank() || name.isBlank() || mime.isBlank() || size !in 0L..MAX_ATTACHMENT_BYTES) {
                return null
            }
            val preview = (json.opt("previewUploadId") as? String)?.takeIf(attachmentUploadIdPattern::matches)
            // Only an explicit JSON false marks the size unknown; a missing key or any other value
            // keeps sizeKnown true.
            val unknownSize = json.opt("sizeKnown") == false
            val download = (json.opt("downloadUploadId") as? String)?.takeIf(attachmentUploadIdPattern::matches)
            // A Markdown path whose preview id failed the pattern check is dropped along with that
            // preview.
            val markdown = (json.opt("markdownPath") as? String)?.takeIf { preview != null && it.isNotBlank() }
            // When the size is unknown, any download id is discarded even if it matched.
            return AttachmentInfo(
                id,
                name,
                mime,
                size,
                preview,
                !unknownSize,
                if (unknownSize) null else download,
                markdown,
            )
        }
    }
}
