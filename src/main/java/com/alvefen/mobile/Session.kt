/*
 * Builds an immutable Session snapshot from a server JSON object, then narrows it to what the
 * agent can actually do. The factory reads the agent and id first. It then decodes messages,
 * approvals with their nested questions, models, timeline, modes and task-view data. Several
 * optional features are switched on only when the payload carries a version field equal to 1, or
 * when the agent string is "claude". withCapabilities is meant to run after parsing and returns a
 * copy with sending, approvals, attachments and interrupts reduced to the effective capability
 * set.
 */
package com.alvefen.mobile

import org.json.JSONException
import org.json.JSONObject

data class Session(
    val ref: SessionRef,
    val title: String,
    val status: Status,
    val canSend: Boolean,
    val messages: List<Message>,
    val approvals: List<Approval>,
    val model: String?,
    val effort: String?,
    val models: List<Model>,
    val timeline: List<TimelineTurn>? = null,
    val queueReceipts: List<QueueReceipt> = emptyList(),
    val supportsAttachments: Boolean = false,
    val capabilities: AgentCapabilities = AgentCapabilities.legacy(ref.agent),
    val mode: ConversationMode? = null,
    val modeOptions: Set<ConversationMode>? = null,
    val interruptibleTurnId: String? = null,
    val controls: ConversationControls? = null,
    val activityCursor: String? = null,
    val fileDiffVersion: Int? = null,
    val canDraft: Boolean? = null,
    val canResumeOnSend: Boolean = false,
    val approvalSettings: ApprovalSettings? = null,
    val projectId: String? = null,
    val queuedModeOptions: Set<ConversationMode>? = null,
    val supportsModeSend: Boolean = false,
    val continuedFrom: String? = null,
    val approvalWaitReason: String? = null,
    val profile: String? = null,
    val runtimeCapabilities: AgentCapabilities? = null,
    val taskViewPage: TaskViewPage? = null,
    val taskViewFrames: List<TaskViewItem> = emptyList(),
    val readOnlyReason: String? = null
) {
    /**
     * This only ever removes abilities. canSend and supportsAttachments are ANDed with the
     * capabilities, so a session parsed with canSend false stays unable to send. Example: canSend
     * true with effective.send false gives false. When decide is false, the whole approval list is
     * emptied.
     */
    fun withCapabilities(supported: AgentCapabilities): Session {
        // Capabilities reported by the running session take precedence over the agent-level ones.
        val effective = runtimeCapabilities ?: supported
        // The effective set is stored as capabilities. Because runtimeCapabilities is never
        // cleared, a later call still prefers it over any new supported value.
        return copy(
            canSend = canSend && effective.send,
            approvals = if (effective.decide) approvals else emptyList(),
            supportsAttachments = supportsAttachments && effective.attachments,
            capabilities = effective,
            interruptibleTurnId = interruptibleTurnId.takeIf { effective.interrupt }
        )
    }

    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): Session {
            // getString throws JSONException when agent or id is missing, which aborts the whole
            // parse. The agent string is read again below to choose agent-specific defaults.
            val ref = SessionRef(json.getString("agent"), json.getString("id"))
            return Session(
                ref = ref,
                title = json.optString("title", "未命名会话"),
                status = Status.from(json.optString("status")),
                canSend = json.optBoolean("canSend"),
                messages = json.objects("messages").map {
                    // Blank or absent texts are filtered out after mapping, so the resulting list
                    // can be shorter than the JSON array.
                    Message(it.optString("role"), it.optString("text"))
                }.filter { it.text.isNotBlank() },
                approvals = json.objects("approvals").map { item ->
                    Approval(
                        id = item.getString("id"),
                        title = item.optString("title", "等待确认"),
                        detail = item.optString("detail"),
                        kind = item.optString("kind"),
                        questions = item.objects("questions").map { question ->
                            Question(
                                id = question.getString("id"),
                                question = question.optString("question"),
                                options = question.objects("options").map {
                                    // A missing option label throws and fails the entire session,
                                    // while description falls back to empty. Below this, an
                                    // explicit isOther boolean wins; otherwise isOther is true
                                    // only for the claude agent. answerLimit is 1500 for codex and
                                    // 2000 for every other agent. planReviewVersion survives
                                    // only when it is numerically 1, and fileWrite
                                    // is built only for a claude permission titled "Write".
                                    Option(it.getString("label"), it.optString("description"))
                                },
                                multiSelect = question.optBoolean("multiSelect"),
                                isOther = question.opt("isOther") as? Boolean
                                    ?: (json.getString("agent") == "claude"),
                                isSecret = question.opt("isSecret") == true,
                                answerLimit = if (json.getString("agent") == "codex") 1500 else 2000
                            )
                        },
                        planReviewVersion = (item.opt("planReviewVersion") as? Number)
                            ?.takeIf { it.toDouble() == 1.0 }?.toInt(),
                        fileWrite = if (
                            json.getString("agent") == "claude" &&
                            item.optString("kind") == "permission" &&
                            item.optString("title") == "Write"
                        ) ApprovalFileWrite.from(item, item.optString("detail")) else null
                    )
                },
                model = json.nonBlank("model"),
                effort = json.nonBlank("effort"),
                models = json.objects("models").map(Model::from),
                timeline = if (json.optJSONArray("timeline") != null) {
                    // timeline stays null when the key is absent or not an array, but becomes an
                    // empty list for an empty array. Each turn is told whether activityVersion
                    // equals the integer 1, the same test that later gates activityCursor.
                    json.objects("timeline").map { TimelineTurn.from(it, json.opt("activityVersion") == 1) }
                } else null,
                queueReceipts = json.objects("queueReceipts").mapNotNull { QueueReceipt.from(it) },
                supportsAttachments = json.opt("attachmentUploadVersion") == 1,
                mode = ConversationMode.from(json.optString("mode")),
                modeOptions = json.optJSONArray("modeOptions")?.strings()
                    ?.mapNotNull(ConversationMode::from)?.toSet(),
                controls = (json.optJSONObject("controls"))?.let(ConversationControls::from),
                activityCursor = json.nonBlank("activityCursor")
                    .takeIf { json.opt("activityVersion") == 1 },
                interruptibleTurnId = (json.opt("interruptibleTurnId") as? String)
                    ?.takeIf(String::isNotBlank),
                fileDiffVersion = (json.opt("fileDiffVersion") as? Number)?.takeIf {
                    // The number is compared as a double, so 1 and 1.0 both yield fileDiffVersion
                    // 1, and any other value such as 2 leaves it null.
                    it.toDouble() == 1.0
                }?.toInt(),
                canDraft = json.opt("canDraft") as? Boolean,
                canResumeOnSend = json.opt("canResumeOnSend") == true,
                approvalSettings = json.optJSONObject("approvalSettings")?.let(ApprovalSettings::from),
                projectId = json.nonBlank("projectId"),
                queuedModeOptions = json.optJSONArray("queuedModeOptions")?.strings()
                    ?.mapNotNull(ConversationMode::from)?.toSet(),
                supportsModeSend = json.optString("agent") == "claude" &&
                    json.opt("modeSendVersion") == 1,
                continuedFrom = json.nonBlank("continuedFrom").takeIf { json.optString("agent") == "claude" },
                approvalWaitReason = (json.opt("approvalWaitReason") as? String)?.takeIf(String::isNotBlank),
                profile = json.nonBlank("profile"),
                runtimeCapabilities = json.optJSONObject("sessionCapabilities")?.let {
                    // The session-level capability object is parsed with the same agent string.
                    // When present, withCapabilities uses it instead of the agent-wide set it is
                    // given. The remaining task-view fields are read from the top-level object,
                    // and a blank readOnlyReason becomes null.
                    AgentCapabilities.from(it, json.getString("agent"))
                },
                taskViewPage = TaskViewPage.from(json),
                taskViewFrames = TaskViewItem.framesFrom(json),
                readOnlyReason = json.nonBlank("readOnlyReason")
            )
        }
    }
}
