/*
 * Places a popup so its end edge lines up with the anchor's end edge, below the anchor by default
 * or above it when preferred, then keeps it inside the window.
 */
package com.alvefen.mobile

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class EndAlignedMenuPosition(
    private val gap: Int,
    private val preferAbove: Boolean = false,
    private val horizontalMargin: Int = 0,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // In left-to-right layouts the popup's right edge meets the anchor's right edge; in
        // right-to-left layouts the left edges meet. Example: anchor right 300 and popup width 120
        // give x 180.
        val x = if (layoutDirection == LayoutDirection.Ltr) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }
        val aboveY = anchorBounds.top - gap - popupContentSize.height
        val belowY = anchorBounds.bottom + gap
        // The horizontal margin is kept only on the end side here, and on the start side by the
        // lower bound below.
        val maxX = (windowSize.width - popupContentSize.width - horizontalMargin).coerceAtLeast(0)
        val maxY = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        // Below the anchor unless above is preferred and fits, or below would overflow the window.
        val y = if ((!preferAbove || aboveY < 0) && belowY <= maxY) belowY else aboveY
        // The lower bound is capped at maxX so coerceIn never gets a minimum above its maximum
        // when the popup is wider than the window minus the margin.
        return IntOffset(x.coerceIn(horizontalMargin.coerceAtMost(maxX), maxX), y.coerceIn(0, maxY))
    }
}
