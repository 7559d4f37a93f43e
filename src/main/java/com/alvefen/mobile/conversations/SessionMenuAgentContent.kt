/*
 * Renders the agent filter sub-page of the session menu: a choice that clears the filter, then one
 * choice per agent pair. Each choice reports its key through onAgentSelected and clears page,
 * which closes the sub-page.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvefen.mobile.settings.TerminalIcon

internal class SessionMenuAgentContent(
    private val agentFilter: String?,
    private val onAgentSelected: (String?) -> Unit,
    private val agents: List<Pair<String, String>>,
    private val page: MutableState<MenuPage?>,
) {
    @Composable
    operator fun invoke() {
        // A null filter marks this choice as selected, and picking it passes null back, so null
        // means no agent filter.
        SessionMenuChoice("全部 Agent", agentFilter == null, icon = LayersIcon) {
            onAgentSelected(null)
            // Leave the sub-page after a choice.
            page.value = null
        }
        agents.forEach { (agent, label) ->
            val icon =
                if (agent == "claude") {
                    AsteriskIcon
                } else {
                    TerminalIcon
                }
            SessionMenuChoice(label, agentFilter == agent, icon = icon) {
                onAgentSelected(agent)
                page.value = null
            }
        }
    }
}
