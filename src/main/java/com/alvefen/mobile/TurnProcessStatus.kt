/*
 * Pairs a status label with optional reply progress, absent by default.
 */
package com.alvefen.mobile

internal data class TurnProcessStatus(
    val label: String,
    val progress: ReplyProgress? = null,
)
