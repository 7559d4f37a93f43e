/*
 * Lays out one centered row of draft selectors for a new conversation: project, agent and, when
 * there is a choice to make, run entry, separated by dots. Each selector shows the current pick or
 * a prompt, lists options as id and display-name pairs, and is disabled unless editable. Each
 * selector hands its choice to the matching controller method.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.Agent
import com.alvefen.mobile.AgentProfile
import com.alvefen.mobile.AppController
import com.alvefen.mobile.NewConversationDraft
import com.alvefen.mobile.Project
import com.alvefen.shared.MobileRules

@Composable
internal fun NewConversationRows(
    projectNames: Map<String, String>,
    project: Project?,
    projects: List<Project>,
    editable: Boolean,
    controller: AppController,
    agent: Agent?,
    agents: List<Agent>,
    profiles: List<AgentProfile>,
    profile: AgentProfile?,
    draft: NewConversationDraft,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DraftSelector(
            label = "项目",
            value = project?.let { projectNames[it.id] } ?: "选择项目",
            options = projects.map { it.id to projectNames.getValue(it.id) },
            enabled = editable,
            modifier = Modifier.weight(1f, fill = false),
            onChange = controller::chooseNewConversationProject,
        )
        Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant)
        DraftSelector(
            label = "Agent",
            value = agent?.creationName ?: "选择 Agent",
            options = agents.map { it.id to it.creationName },
            enabled = editable,
            modifier = Modifier.weight(1f, fill = false),
            onChange = controller::chooseNewConversationAgent,
        )
        // With no profiles the entry selector never shows. It is hidden only when the single
        // profile is already chosen and MobileRules marks the draft's agent optional. For example,
        // size 1, profile set and an optional agent gives false.
        if (profiles.isNotEmpty() && (profiles.size > 1 || profile == null || !MobileRules.isOptionalAgent(draft.agentId))) {
            Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant)
            DraftSelector(
                label = "运行入口",
                value = profile?.label(draft.agentId) ?: "选择入口",
                options = profiles.map { it.id to it.label(draft.agentId) },
                enabled = editable,
                modifier = Modifier.weight(1f, fill = false),
                onChange = controller::chooseNewConversationProfile,
            )
        }
    }
}
