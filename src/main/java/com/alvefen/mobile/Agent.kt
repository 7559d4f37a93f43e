/*
 * Holds one agent's reported status, models, capability flags and profiles, and derives creation
 * settings from them. A profile id chosen by creationProfile can then be passed as profile to
 * creationCapabilities.
 */
package com.alvefen.mobile

import com.alvefen.shared.CreationCapabilities

data class Agent(
  val id: String,
  val name: String,
  val status: Status,
  val models: List<Model>,
  val message: String?,
  val capabilities: AgentCapabilities = AgentCapabilities.legacy(id),
  val approvalModes: Set<ApprovalMode> = emptySet(),
  val supportsModeSend: Boolean = false,
  val profiles: List<AgentProfile> = emptyList(),
) {
  val creationName: String
    get() = CreationCapabilities.agentChoiceName(id, name)

  fun creationCapabilities(
    profile: String?,
    draftUploads: Boolean,
  ): CreationCapabilities {
    return CreationCapabilities(
      agentId = id,
      profileId = profile,
      hasProfiles = profiles.isNotEmpty(),
      profileCanCreate = profiles.any { candidate ->
        candidate.id == profile && candidate.canCreate
      },
      draftUploads = draftUploads,
      attachments = capabilities.attachments,
      planMode = capabilities.planMode,
      modeSend = supportsModeSend,
    )
  }

  /**
   * Falls back from preferred to desktop to the first creatable profile. For example, if preferred
   * is missing but desktop can create, the result is desktop. The result is null when no profile
   * can create.
   */
  fun creationProfile(preferred: String?): AgentProfile? {
    val creatable = profiles.filter(AgentProfile::canCreate)
    return creatable.firstOrNull { it.id == preferred }
      ?: creatable.firstOrNull { it.id == "desktop" }
      ?: creatable.firstOrNull()
  }
}
