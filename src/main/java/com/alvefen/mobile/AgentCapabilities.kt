/*
 * Models the per-agent feature flags a driver reports, parsed from an optional JSON object. When
 * no object is given, fixed defaults keyed by agent id apply. Once an object is present, it alone
 * decides every flag.
 */
package com.alvefen.mobile

import org.json.JSONObject

/**
 * Capabilities reported by the driver. Peers without capability metadata fall
 * back to the legacy defaults for their agent id.
 */
data class AgentCapabilities(
  val create: Boolean = false,
  val send: Boolean = false,
  val decide: Boolean = false,
  val queue: Boolean = false,
  val editQueue: Boolean = false,
  val attachments: Boolean = false,
  val cancelQuestion: Boolean = false,
  val legacyQueuedMatch: Boolean = false,
  val planMode: Boolean = false,
  val interrupt: Boolean = false,
  val stopSession: Boolean = false,
  val cancelQueue: Boolean = false,
  val archive: Boolean = false,
  val sendQueuedNow: Boolean = false,
) {
  companion object {
    /**
     * Only claude and codex get built-in defaults; any other id gets every flag false.
     */
    fun legacy(id: String): AgentCapabilities =
      when (id) {
        "claude" ->
          AgentCapabilities(
            create = true,
            send = true,
            decide = true,
            attachments = true,
            cancelQuestion = true,
            legacyQueuedMatch = true,
          )
        "codex" ->
          AgentCapabilities(
            create = true,
            send = true,
            decide = true,
            queue = true,
            editQueue = true,
            attachments = true,
            sendQueuedNow = true,
          )
        else -> AgentCapabilities()
      }

    /**
     * Defaults are never merged with the JSON. An absent key, or a value such as the string "true"
     * or 1, leaves that flag false, so {"send":true} for codex yields only send.
     */
    fun from(json: JSONObject?, id: String): AgentCapabilities {
      if (json == null) return legacy(id)
      // Only a literal boolean true enables a capability.
      return AgentCapabilities(
        create = json.opt("create") == true,
        send = json.opt("send") == true,
        decide = json.opt("decide") == true,
        queue = json.opt("queue") == true,
        editQueue = json.opt("editQueue") == true,
        attachments = json.opt("attachments") == true,
        cancelQuestion = json.opt("cancelQuestion") == true,
        legacyQueuedMatch = json.opt("legacyQueuedMatch") == true,
        planMode = json.opt("planMode") == true,
        interrupt = json.opt("interrupt") == true,
        stopSession = json.opt("stopSession") == true,
        cancelQueue = json.opt("cancelQueue") == true,
        archive = json.opt("archive") == true,
        sendQueuedNow = json.opt("sendQueuedNow") == true,
      )
    }
  }
}
