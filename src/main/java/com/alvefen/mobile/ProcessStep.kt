/*
 * Describes one process step; in live view a running step's label gains a fixed prefix unless the
 * summary already starts with it.
 */
package com.alvefen.mobile

data class ProcessStep(
    val id: String,
    val summary: String,
    val state: String?,
    val result: String?,
    val detail: String?,
) {
    fun label(live: Boolean): String =
        if (live && state == "running" && !summary.startsWith("正在")) "正在$summary" else summary
}
