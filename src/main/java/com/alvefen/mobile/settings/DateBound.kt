/*
 * Lists the two ends of a date range, each with a display label.
 */
package com.alvefen.mobile.settings

internal enum class DateBound(val label: String) {
    FROM("开始日期"),
    TO("结束日期"),
}
