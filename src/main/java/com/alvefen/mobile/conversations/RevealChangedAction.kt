/*
 * Builds a row's reveal-change callback: showing sets this row as revealed, and hiding clears only
 * when this row was revealed at build time.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.MutableState

import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.SessionSummary

internal fun revealChangedAction(
    summary: SessionSummary,
    isRevealed: Boolean,
    revealed: MutableState<SessionRef?>,
): (Boolean) -> Unit = { visible ->
    if (visible) {
        revealed.value = summary.ref
    } else if (isRevealed) {
        revealed.value = null
    }
}
