/*
 * Turns JSON records into TaskViewItem values: from and framesFrom both delegate to parse, which
 * returns null for any record lacking required fields or of an unsupported kind. framesFrom also
 * checks the response versions and the turn, and parsing as a frame tightens the preview rules and
 * forbids file attachments.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class TaskViewItem(
    val id: String,
    val objectId: String,
    val turnId: String,
    val stepId: String?,
    val title: String,
    val source: String?,
    val capturedAtMs: Long,
    val preview: AttachmentInfo?,
    val file: AttachmentInfo?,
    val canRefresh: Boolean,
    val isFrame: Boolean = false,
) {
    /**
     * Prefixing keeps a frame and an item that share an id from colliding as keys.
     */
    val presentationKey: String get() = if (isFrame) "frame:$id" else "item:$id"

    companion object {
        fun from(json: JSONObject): TaskViewItem? = parse(json, false)

        fun framesFrom(response: JSONObject): List<TaskViewItem> {
            // Both version fields must equal 1, otherwise no frames are returned at all.
            if (response.opt("taskFrameVersion") != 1 || response.opt("taskViewVersion") != 1) return emptyList()
            val taskView = response.optJSONObject("taskView") ?: return emptyList()
            val turnId = taskView.opt("turnId") as? String ?: return emptyList()
            // Keeps frames of the task view's own turn, drops later duplicates of an id, then
            // returns the eight newest by capture time.
            return taskView.objects("frames").asSequence()
                .filter { it.opt("turnId") == turnId }
                .mapNotNull { parse(it, true) }
                .distinctBy { it.id }
                .sortedByDescending { it.capturedAtMs }.take(8).toList()
        }

        private fun parse(json: JSONObject, isFrame: Boolean): TaskViewItem? {
            // Only non-blank string values count, so numbers or blank strings read as absent.
            fun text(name: String) = (json.opt(name) as? String)?.takeIf(String::isNotBlank)
            val id = text("id") ?: return null
            val turnId = text("turnId") ?: return null
            val title = text("title") ?: return null
            val capturedAtMs = json.optionalTimestampMs("capturedAtMs") ?: return null
            val preview = json.optJSONObject("preview")?.let(AttachmentInfo::from)?.let { attachment ->
                val preview = json.optJSONObject("preview") ?: return@let attachment
                // Frames must be inline images within the size limit, without upload references.
                if (isFrame) attachment.takeIf {
                    it.isImage && it.sizeKnown && it.size in 1L..MAX_TASK_FRAME_BYTES && !preview.has("previewUploadId") && !preview.has(
                        "downloadUploadId"
                    )
                }
                else if (attachment.previewUploadId != null) attachment else null
            }
            val kind = text("kind")
            // File items need an attachment with a download upload id; snapshots carry no
            // attachment but must have a preview, checked below; any other kind is rejected.
            val attachment = when (kind) {
                "file" -> {
                    if (isFrame) return null
                    json.optJSONObject("attachment")?.let(AttachmentInfo::from)?.takeIf { it.downloadUploadId != null }
                        ?: return null
                }

                "snapshot" -> null
                else -> return null
            }
            if (kind == "snapshot" && preview == null) return null
            // objectId falls back to id, and canRefresh holds only for non-frame snapshots whose
            // canRefresh field is the boolean true.
            return TaskViewItem(
                id,
                text("objectId") ?: id,
                turnId,
                text("stepId"),
                title,
                text("source"),
                capturedAtMs,
                preview,
                attachment,
                !isFrame && kind == "snapshot" && json.opt("canRefresh") == true,
                isFrame
            )
        }
    }
}
