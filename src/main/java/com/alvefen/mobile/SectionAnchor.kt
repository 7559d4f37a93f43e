/*
 * Tracks a laid-out section's coordinates and a pending Job tied to it.
 */
package com.alvefen.mobile

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import kotlinx.coroutines.Job

internal class SectionAnchor {
    var coordinates: LayoutCoordinates? = null
    var correction: Job? = null

    /**
     * Returns NaN while not attached, otherwise the section's top y offset in the root.
     */
    fun position(): Float {
        val attached = coordinates?.takeIf(LayoutCoordinates::isAttached) ?: return Float.NaN
        return attached.positionInRoot().y
    }
}
