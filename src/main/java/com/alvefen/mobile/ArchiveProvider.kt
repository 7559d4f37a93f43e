/*
 * Ties each archive provider to an agent id, and counts it as supported only if an agent with that
 * id advertises archive capability.
 */
package com.alvefen.mobile

enum class ArchiveProvider(val agentId: String, val label: String) {
    CLAUDE("claude", "Claude Code"),
    CODEX("codex", "Codex"),
    DEEPSEEK("deepseek", "DeepSeek Harness");

    fun isSupported(agents: List<Agent>): Boolean =
        agents.any { agent -> agent.id == agentId && agent.capabilities.archive }
}
