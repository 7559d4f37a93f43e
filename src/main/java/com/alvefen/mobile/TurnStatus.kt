/*
 * Maps turn status strings to states carrying display labels, matching enum names
 * case-insensitively.
 */
package com.alvefen.mobile

enum class TurnStatus(val label: String) {
    AWAITING("等待回复"),
    RUNNING("进行中"),
    COMPLETED("已完成"),
    FAILED("失败"),
    INTERRUPTED("已中断"),
    UNKNOWN("过程");

    companion object {
        /**
         * Unmatched or empty strings fall back to UNKNOWN.
         */
        fun from(value: String): TurnStatus = entries.find { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
