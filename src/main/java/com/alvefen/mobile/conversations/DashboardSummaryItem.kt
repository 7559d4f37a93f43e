/*
 * Builds the dashboard's empty-state card as a lazy-list item. It shows a title, an explanation
 * chosen from connection, filter, project and agent state, and optionally a button that clears the
 * agent filter. Both texts check controller.online first, so while it is null the syncing wording
 * always wins.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.Agent
import com.alvefen.mobile.AppController
import com.alvefen.mobile.Project
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.settings.SettingsInk
import com.alvefen.mobile.settings.SettingsSecondary

import kotlin.Pair

@Composable
internal fun LazyItemScope.DashboardSummaryItem(
    connected: Boolean,
    agentFilter: String?,
    projectHasSessions: Boolean,
    agentOptions: List<Pair<String, String?>>,
    controller: AppController,
    activeProject: Project?,
    snapshot: Snapshot,
    usableAgents: List<Agent>,
    onAgentSelected: (String?) -> Unit,
) {
    // True only when connected, a filter is set and the project has sessions, so the empty result
    // comes from the filter.
    val emptyByFilter = connected && agentFilter != null && projectHasSessions
    // Takes the label of the option whose first value equals the filter; for example filter "a1"
    // with option ("a1", "Coder") gives "Coder".
    val agentLabel = agentOptions.firstOrNull { (value) -> value == agentFilter }?.second
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, SessionShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            when {
                controller.online == null -> "正在同步"
                emptyByFilter -> "没有匹配的会话"
                else -> "暂无会话"
            },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
            color = SettingsInk,
        )
        // Branch order picks the message: disconnected beats the filter case, and having no
        // writable projects outranks the active-project and agent checks.
        Text(
            when {
                controller.online == null -> "正在读取电脑上的项目和会话。"
                !connected -> "恢复连接后可以查看电脑上的会话。"
                emptyByFilter -> {
                    // The prefix depends only on whether a project is active, never on which one.
                    val prefix = if (activeProject == null) "暂无 " else "当前项目暂无 "
                    "$prefix$agentLabel 会话。"
                }
                snapshot.writableProjects.isEmpty() -> "添加电脑上的文件夹后，可以在手机上开始会话。"
                activeProject != null -> "当前项目暂无会话。"
                usableAgents.isEmpty() -> "Agent 可用后，可以在这里接续会话。"
                else -> "在手机上新建会话，或在电脑开始一轮工作。"
            },
            color = SettingsSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The reset button needs both a filter and a known online state, so it stays hidden while
        // syncing.
        if (agentFilter != null && controller.online != null) {
            TextButton(
                onClick = { onAgentSelected(null) },
                colors = ButtonDefaults.textButtonColors(contentColor = accentInk),
            ) { Text("切换到全部 Agent") }
        }
    }
}
