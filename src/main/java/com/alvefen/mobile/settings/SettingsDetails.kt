/*
 * Renders the agent section of settings for one host: its connection state, then each agent's run
 * status and account login details. With no host name it shows only a connect prompt. Account data
 * is looked up in settings.accounts by agent id. When the host is offline or an account read is
 * stale, values get a last-read suffix and the secondary color.
 */
package com.alvefen.mobile.settings

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.Agent
import com.alvefen.mobile.Notice
import com.alvefen.mobile.connection.AccountState
import com.alvefen.mobile.connection.AgentAccount
import com.alvefen.mobile.connection.HostSettings
import com.alvefen.mobile.forest
import java.util.Date

@Composable
fun AgentSettingsContent(
    hostName: String?, online: Boolean, readAt: Long?,
    agents: List<Agent>, settings: HostSettings?, refreshing: Boolean,
    refreshIssue: String?
) {
    if (hostName == null) {
        SettingsGroup { DetailNote("请先在 Sessions 页连接电脑。") }
        return
    }
    SettingsGroup("当前电脑") {
        SettingsValue(hostName, if (online) "已连接" else "已离线", if (online) forest else SettingsSecondary)
        // The last-update row appears only when offline with a known timestamp, formatted with the
        // device's time format.
        if (!online && readAt != null) {
            SettingsDivider()
            SettingsValue("上次更新", DateFormat.getTimeFormat(LocalContext.current).format(Date(readAt)))
        }
    }
    if (!online) Notice("暂时无法刷新状态。重新连接${hostName} 后可查看最新状态。")
    // An empty agent list shows a loading note while refreshing, otherwise a no-info note.
    if (agents.isEmpty()) SettingsGroup { DetailNote(if (refreshing) "正在读取 Agent…" else "暂无 Agent 信息") }
    agents.forEach { agent ->
        val account = settings?.accounts?.get(agent.id)
        val state = account?.state
        val login = when (state) {
            AccountState.SIGNED_IN -> "已登录"
            AccountState.SIGNED_OUT -> "未登录"
            AccountState.NOT_REQUIRED -> "无需登录"
            AccountState.UNAVAILABLE -> "暂时无法获取"
            // A null state covers missing settings and no account for this agent id alike.
            null -> if (refreshing) "正在读取…" else "暂时无法获取"
        }
        // Offline hosts and stale account reads both show the last known login state.
        val loginStale = !online || account?.stale == true
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsGroup(agent.name) {
                SettingsValue(
                    "运行状态",
                    if (online) agent.status.label else "${agent.status.label}（上次读取）",
                )
                SettingsDivider()
                SettingsValue(
                    "登录状态",
                    if (loginStale && account != null) "$login（上次读取）" else login,
                    if (!loginStale && account?.state == AccountState.SIGNED_IN) forest else SettingsSecondary,
                )
                // Email and plan rows, each behind a divider, appear only when present.
                account?.email?.let { SettingsDivider(); SettingsValue("邮箱", it) }
                account?.plan?.let { SettingsDivider(); SettingsValue("套餐", it) }
            }
        }
    }
    if (online) DetailNote("Agent 的安装与账号登录在${hostName} 上完成。")
    // Refresh issues appear only when online.
    if (online) refreshIssue?.let { Notice(it) }
}

@Composable
private fun DetailNote(text: String) = Text(
    text, Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    color = SettingsSecondary, fontSize = 13.sp, lineHeight = 19.sp,
)
