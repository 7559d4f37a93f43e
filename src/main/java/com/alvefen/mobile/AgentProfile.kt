/*
 * Names one agent profile, its status and whether creation may use it.
 */
package com.alvefen.mobile

data class AgentProfile(
  val id: String,
  val status: String,
  val canCreate: Boolean,
) {
  fun label(agent: String): String = agentProfileLabel(id, agent)
}
