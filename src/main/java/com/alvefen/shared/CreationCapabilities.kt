/*
 * Works out which creation options an agent entry supports and turns the first selection it can no
 * longer honour into a user-facing message. The flags build on each other: profileAvailable gates
 * configurable, which gates files and mode.
 */
package com.alvefen.shared

class CreationCapabilities(
    agentId: String,
    profileId: String?,
    hasProfiles: Boolean,
    profileCanCreate: Boolean,
    draftUploads: Boolean,
    attachments: Boolean,
    planMode: Boolean,
    modeSend: Boolean,
) {
    /**
     * With no profiles, agents other than deepseek are usable only when no profile id is set;
     * otherwise profileCanCreate decides.
     */
    val profileAvailable = if (!hasProfiles && agentId != "deepseek") profileId.isNullOrEmpty() else profileCanCreate
    /**
     * deepseek can be configured only through the desktop or web profile.
     */
    val configurable = profileAvailable && (agentId != "deepseek" || profileId == "desktop" || profileId == "web")
    val allowsFiles = configurable && draftUploads && attachments
    val allowsMode = configurable && (planMode || modeSend)

    /**
     * Checks run in a fixed order and return the first message, or null when everything fits. Null
     * or empty selections are never flagged.
     */
    fun problem(
        hasFiles: Boolean,
        model: String?,
        effort: String?,
        mode: String?,
        approval: String?,
        models: List<String>,
        efforts: List<String>,
        approvals: List<String>,
    ) = when {
        !profileAvailable -> "原运行入口已不可用，请重新选择。"
        hasFiles && !allowsFiles -> "当前入口不支持附件，请切换入口或移除附件。"
        !model.isNullOrEmpty() && (!configurable || model !in models) -> "所选模型或推理强度已不可用，请重新选择。"
        !effort.isNullOrEmpty() && (!configurable || effort !in efforts) -> "所选模型或推理强度已不可用，请重新选择。"
        // Besides allowsMode, the mode must be plan or execute.
        !mode.isNullOrEmpty() && (!allowsMode || (mode != "plan" && mode != "execute")) -> "所选工作模式已不可用，请重新选择。"
        !approval.isNullOrEmpty() && (!configurable || approval !in approvals) -> "所选审批模式已不可用，请重新选择。"
        else -> null
    }

    companion object {
        /**
         * Matches the status case-insensitively against a fixed set, so any unlisted status counts
         * as unavailable.
         */
        fun availableAgent(status: String) = status.lowercase() in setOf("idle", "running", "active", "waiting", "pending", "completed", "done", "online", "ready", "available", "connected")

        /**
         * Two agent ids get fixed display names; any other id keeps the given name.
         */
        fun agentChoiceName(agentId: String, name: String) = when (agentId) {
            "antigravity" -> "Antigravity"
            "workbuddy-code" -> "WorkBuddy"
            else -> name
        }
    }
}
