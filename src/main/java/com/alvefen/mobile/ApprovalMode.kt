/*
 * Lists the approval modes, each with its wire value, display label, description and icon.
 */
package com.alvefen.mobile

enum class ApprovalMode(
    val wire: String,
    val label: String,
    val detail: String,
    val icon: Int
) {
    REQUEST("request", "请求批准", "在工作区外写入文件或使用网络时询问。", R.drawable.ic_approval_request),
    AUTO("auto", "帮我批准", "由 Codex 自动审查需要批准的操作。", R.drawable.ic_approval_auto),
    FULL("full", "完全访问权限", "可访问电脑文件和互联网，执行时无需审批。", R.drawable.ic_approval_full);

    companion object {
        /**
         * An unknown wire value gives null.
         */
        fun from(value: String): ApprovalMode? = entries.firstOrNull { it.wire == value }
    }
}
