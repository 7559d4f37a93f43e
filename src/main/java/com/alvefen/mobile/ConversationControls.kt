/*
 * Parses a JSON object into conversation run-state flags, an optional stop reason and an optional
 * queue of pending items.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ConversationControls(
    val running: Boolean,
    val canStop: Boolean,
    val canQueue: Boolean,
    val stopReason: String?,
    val queue: List<QueueItem>?
) {
    companion object {
        fun from(json: JSONObject): ConversationControls {
            val running = json.optBoolean("running")
            val canStop = json.optBoolean("canStop")
            val canQueue = json.optBoolean("canQueue")
            val stopReason = (json.opt("stopReason") as? String)?.takeIf { it.isNotBlank() }
            // A missing queue array yields null rather than an empty list. Items without a
            // non-blank string id are dropped, and duplicate ids keep their first entry.
            val queue = if (json.optJSONArray("queue") != null) {
                json.objects("queue").mapNotNull { item ->
                    val id = (item.opt("id") as? String)?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    QueueItem(
                        id,
                        item.optString("text"),
                        item.objects("attachments").mapNotNull { AttachmentInfo.from(it) },
                        item.optBoolean("canCancel"),
                        item.opt("canSendNow") == true,
                        item.opt("sendNowPending") == true,
                        item.opt("attachmentsUnavailable") == true
                    )
                }.distinctBy { it.id }
            } else {
                null
            }
            return ConversationControls(running, canStop, canQueue, stopReason, queue)
        }
    }
}
