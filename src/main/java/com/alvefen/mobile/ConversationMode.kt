/*
 * Maps each mode to its wire string and label; from returns null for unmatched values.
 */
package com.alvefen.mobile

enum class ConversationMode(val wire: String, val label: String) {
    EXECUTE("execute", "执行"),
    PLAN("plan", "计划");

    companion object {
        fun from(value: String): ConversationMode? = entries.firstOrNull { it.wire == value }
    }
}
