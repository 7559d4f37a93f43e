/*
 * Describes the computer's settings as the relay reports them: its name and each agent's account,
 * keyed by agent id.
 */
package com.alvefen.mobile.connection

data class HostSettings(
    val hostName: String?,
    val accounts: Map<String, AgentAccount>,
)
