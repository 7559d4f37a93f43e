/*
 * Immutable value holding a draft's agent, project, text, model choice, mode, attachments,
 * outgoing message, approval mode and profile. Every field except the three ids has a default.
 */
package com.alvefen.mobile

data class NewConversationDraft(
    val id: String,
    val agentId: String,
    val projectId: String,
    val text: String = "",
    val choice: ModelChoice = ModelChoice(null, null),
    val mode: ConversationMode = ConversationMode.EXECUTE,
    val attachments: AttachmentDraft = AttachmentDraft(),
    val outgoing: OutgoingMessage? = null,
    val unconfirmedSessionId: String? = null,
    val approvalMode: ApprovalMode? = null,
    val profile: String? = null,
)
