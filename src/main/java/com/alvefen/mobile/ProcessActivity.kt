/*
 * Pairs an optional current value with the ordered list of process steps.
 */
package com.alvefen.mobile

data class ProcessActivity(
    val current: String?,
    val steps: List<ProcessStep>,
)
