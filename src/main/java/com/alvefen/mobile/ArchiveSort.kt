/*
 * Sort orders, each with a wire name for requests and a display label.
 */
package com.alvefen.mobile

enum class ArchiveSort(val wireName: String, val label: String) {
    RECENT("recent", "最近更新优先"),
    OLDEST("oldest", "最早更新优先")
}
