/*
 * Holds an optional next ConversationMode and an optional ClaudeModeLimitation, either of which
 * may be null.
 */
package com.alvefen.mobile

internal data class ClaudeComposerMode(
    val next: ConversationMode?,
    val limitation: ClaudeModeLimitation?,
)
