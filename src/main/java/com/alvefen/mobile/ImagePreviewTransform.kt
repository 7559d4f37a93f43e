/*
 * Holds the zoom scale and pan offset for an image preview and updates them from pinch gestures.
 * applyGesture clamps the scale to 1..4, anchors the zoom at the centroid and adds the pan.
 * constrainedTo then keeps the offset within how far the scaled, aspect-fitted image overflows the
 * viewport.
 */
package com.alvefen.mobile

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min

data class ImagePreviewTransform(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    fun applyGesture(
        viewport: IntSize,
        aspectRatio: Float,
        centroid: Offset,
        pan: Offset,
        zoom: Float,
    ): ImagePreviewTransform {
        val nextScale = (scale * zoom).coerceIn(1f, 4f)
        // At scale 1 the offset resets to zero, so a fully zoomed-out image always sits centred.
        if (nextScale == 1f) return ImagePreviewTransform()

        val viewportCenter = Offset(
            viewport.width / 2f,
            viewport.height / 2f,
        )
        // Zoom around the gesture centroid so the point under the fingers stays in place.
        val centroidFromCenter = centroid - viewportCenter
        val nextOffset = centroidFromCenter +
            (offset - centroidFromCenter) * (nextScale / scale) +
            pan
        return ImagePreviewTransform(nextScale, nextOffset).constrainedTo(viewport, aspectRatio)
    }

    fun constrainedTo(
        viewport: IntSize,
        aspectRatio: Float,
    ): ImagePreviewTransform {
        val viewportWidth = viewport.width.toFloat()
        val viewportHeight = viewport.height.toFloat()
        // Example: a 1000x2000 viewport with aspect 2 gives a fitted size of 1000x500. At scale 2,
        // maxX = (2000-1000)/2 = 500, and maxY clamps to 0.
        val fittedWidth = min(viewportWidth, viewportHeight * aspectRatio)
        val fittedHeight = min(viewportHeight, viewportWidth / aspectRatio)
        val maxX = ((fittedWidth * scale - viewportWidth) / 2f).coerceAtLeast(0f)
        val maxY = ((fittedHeight * scale - viewportHeight) / 2f).coerceAtLeast(0f)
        return copy(
            offset = Offset(
                x = offset.x.coerceIn(-maxX, maxX),
                y = offset.y.coerceIn(-maxY, maxY),
            ),
        )
    }
}
