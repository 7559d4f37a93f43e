/*
 * Turns one turn JSON object into a TimelineTurn, parsing status, duration, messages, activity and
 * changed files in a single pass. The activityVersion flag selects which set of activity fields is
 * read. Messages and files with nothing usable are dropped instead of being kept as empty entries.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class TimelineTurn(
    val id: String,
    val status: TurnStatus,
    val durationMs: Long?,
    val messages: List<TimelineMessage>,
    val activity: List<TimelineActivity>,
    val files: List<TimelineFile>,
    val filesTruncated: Boolean,
) {
    companion object {
        /**
         * Throws org.json's JSONException when the turn, a kept message or any activity item lacks
         * a string id. A missing status reads as an empty string and maps to UNKNOWN.
         */
        fun from(json: JSONObject, activityVersion: Boolean): TimelineTurn = TimelineTurn(
            id = json.getString("id"),
            status = TurnStatus.from(json.optString("status")),
            durationMs = json.nonNegativeLong("durationMs"),
            messages = json.objects("messages").mapNotNull { messageJson ->
                val role = messageJson.optString("role")
                // Missing or blank text becomes an empty string, which the drop check below treats
                // as no text.
                val text = messageJson.nonBlank("text").orEmpty()
                // User messages keep every parsed attachment, assistant messages keep only those
                // with a previewUploadId, and other roles keep none. At most five are kept, in
                // order, after filtering.
                val attachments = messageJson.objects("attachments").mapNotNull(AttachmentInfo::from)
                    .filter { info -> role == "user" || (role == "assistant" && info.previewUploadId != null) }
                    .take(MAX_ATTACHMENTS)
                // Skipped when nothing is left, for example an assistant reply whose only
                // attachments lack preview ids.
                if (text.isEmpty() && attachments.isEmpty()) null else TimelineMessage(
                    id = messageJson.getString("id"),
                    role = role,
                    text = text,
                    kind = messageJson.nonBlank("kind"),
                    timestampMs = messageJson.nonNegativeLong("timestampMs")?.takeIf { it > 0 },
                    clientId = messageJson.nonBlank("clientId"),
                    attachments = attachments,
                )
            },
            activity = json.objects("activity").map { item ->
                if (activityVersion) TimelineActivity(
                    id = item.getString("id"),
                    kind = item.optString("kind"),
                    title = "",
                    text = null,
                    summary = item.nonBlank("summary"),
                    state = item.nonBlank("state"),
                    result = item.nonBlank("result"),
                    detail = item.nonBlank("detail"),
                    activityOrder = item.nonNegativeLong("activityOrder"),
                    timestampMs = item.optionalTimestampMs("timestampMs"),
                ) else TimelineActivity(
                    id = item.getString("id"),
                    kind = item.optString("kind"),
                    title = item.optString("title"),
                    text = item.nonBlank("text"),
                    timestampMs = item.optionalTimestampMs("timestampMs"),
                )
            },
            files = json.objects("files").mapNotNull { item ->
                item.nonBlank("path")?.let {
                    // Items without a non-blank path are skipped; additions and deletions may
                    // still be null.
                    TimelineFile(
                        path = it,
                        additions = item.nonNegativeLong("additions"),
                        deletions = item.nonNegativeLong("deletions"),
                    )
                }
            },
            filesTruncated = json.optBoolean("filesTruncated"),
        )
    }
}
