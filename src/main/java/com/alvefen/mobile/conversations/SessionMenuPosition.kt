/*
 * Positions a popup menu against its anchor: in left-to-right layouts its right edge lines up with
 * the anchor's right edge, otherwise its left edge with the anchor's left edge. It is then clamped
 * inside the window, keeping a gap margin.
 */
package com.alvefen.mobile.conversations

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class SessionMenuPosition(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val alignedX = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }
        // Example: window height 1000, popup 300, gap 8 gives maxY 692; an anchor with bottom 700
        // puts belowY at 708, past that, while a top of 650 gives aboveY 342, so the menu opens
        // above.
        val maxX = (windowSize.width - popupContentSize.width - gap).coerceAtLeast(0)
        val maxY = (windowSize.height - popupContentSize.height - gap).coerceAtLeast(0)
        val belowY = anchorBounds.bottom + gap
        val aboveY = anchorBounds.top - gap - popupContentSize.height
        // Open below the anchor unless that overflows and there is room above.
        val preferredY = if (belowY <= maxY || aboveY < gap.coerceAtMost(maxY)) belowY else aboveY
        // Capping the lower bound at the maximum keeps it from exceeding the upper bound when the
        // popup is larger than the window, where coerceIn would throw.
        return IntOffset(
            x = alignedX.coerceIn(gap.coerceAtMost(maxX), maxX),
            y = preferredY.coerceIn(gap.coerceAtMost(maxY), maxY),
        )
    }
}
