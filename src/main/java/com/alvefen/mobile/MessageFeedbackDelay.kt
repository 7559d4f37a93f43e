/*
 * Waits a display interval, then clears a feedback value from shared state unless a newer value
 * has replaced it.
 */
package com.alvefen.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AccessibilityManager
import kotlinx.coroutines.delay

private suspend fun clearFeedbackAfterDelay(
    visibleFeedback: Pair<Any, String>?,
    accessibility: AccessibilityManager?,
    feedback: MutableState<Pair<Any, String>?>,
) {
    if (visibleFeedback == null) return
    // Lets the accessibility manager recommend a timeout from the 2000 ms base for content with
    // icons and text; a null manager falls back to 2000 ms.
    val delayMs = accessibility
        ?.calculateRecommendedTimeoutMillis(
            2_000L,
            containsIcons = true,
            containsText = true,
        )
        ?: 2_000L
    delay(delayMs)
    // Only clear if no newer feedback replaced this one in the meantime
    if (feedback.value === visibleFeedback) {
        feedback.value = null
    }
}
