/*
 * Lists the reasons Claude mode switching is blocked, each with a user-facing Chinese message.
 */
package com.alvefen.mobile

internal enum class ClaudeModeLimitation(val message: String) {
    /**
     * The DISCONNECTED and SYNCING messages note that the draft stays editable.
     */
    DISCONNECTED("电脑连接已断开，可以继续编辑草稿。"),
    SYNCING("正在同步 Claude 的可用模式，可以继续编辑草稿。"),
    WAITING("Claude 有待确认事项，暂时无法切换模式。"),
    RUNNING("Claude 正在回复，轮次结束后可切换模式。"),
    PLAN_APPROVAL("Claude 正在等待你确认当前计划。"),
    MAC_PLAN("请在原来的电脑窗口切回执行模式。"),
    UNAVAILABLE("当前 Claude 会话未提供手机模式切换。"),
}
