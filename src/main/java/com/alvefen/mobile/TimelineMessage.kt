/*
 * Holds one timeline chat message with role, text, optional kind, timestamp, client id and
 * attachments.
 */
package com.alvefen.mobile

data class TimelineMessage(
  val id: String,
  val role: String,
  val text: String,
  val kind: String?,
  val timestampMs: Long? = null,
  val clientId: String? = null,
  val attachments: List<AttachmentInfo> = emptyList(),
) {
  /**
   * True only for assistant messages whose kind is commentary.
   */
  val isCommentary: Boolean
    get() = role == "assistant" && kind == "commentary"
}
