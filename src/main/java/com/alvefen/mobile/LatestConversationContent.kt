/*
 * Carries nullable newest entry and reply keys, plus the reply's text pieces and attachment ids.
 */
package com.alvefen.mobile

data class LatestConversationContent(
    val newestEntryKey: String?,
    val newestReplyKey: String?,
    val replyText: List<String>,
    val replyAttachmentIds: List<String>
)
