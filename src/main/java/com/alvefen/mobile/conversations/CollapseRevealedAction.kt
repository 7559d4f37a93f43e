/*
 * Builds a callback that clears the shared revealed row unless the row it was built for is
 * revealed.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.MutableState

import com.alvefen.mobile.SessionRef

internal fun collapseRevealedAction(
    isRevealed: Boolean,
    revealed: MutableState<SessionRef?>,
): () -> Unit = {
    if (!isRevealed) {
        revealed.value = null
    }
}
