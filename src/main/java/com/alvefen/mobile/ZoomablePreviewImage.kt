/*
 * Shows a bitmap that can be pinch-zoomed and panned inside a clipped box, with optional overlay
 * content on top. The touch handler turns pointer events into pan, zoom and centroid values and
 * passes them to ImagePreviewTransform.applyGesture, keeping the result in Compose state. The
 * image reads that state in its graphics layer, so gestures only change how it is drawn, not its
 * layout. Viewport size changes feed a separate effect that re-applies constrainedTo.
 */
package com.alvefen.mobile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

@Composable
internal fun ZoomablePreviewImage(
    bitmap: Bitmap,
    contentDescription: String,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Keyed by bitmap, so the conversion runs again only when a different bitmap is passed.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    // For example, a 400 by 200 bitmap gives 2.0. This ratio sizes the image and keys both the
    // effect and the gesture handler.
    val aspectRatio = bitmap.width.toFloat() / bitmap.height
    var transform by remember { mutableStateOf(ImagePreviewTransform()) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Reruns whenever the measured box size or the image shape changes, so the stored transform is
    // recomputed for the new bounds.
    LaunchedEffect(viewport, aspectRatio) {
        transform = transform.constrainedTo(viewport, aspectRatio)
    }
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { viewport = it }
            .pointerInput(aspectRatio) {
                awaitEachGesture {
                    // Passing requireUnconsumed = false lets a gesture start even if a child
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    var pan = Offset.Zero
                    var gestureHandled = false
                    do {
                        val event = awaitPointerEvent()
                        // Another handler has claimed this gesture, so this one stops reacting to
                        // it.
                        if (event.changes.any { it.isConsumed }) break
                        val multiTouch = event.changes.count { it.pressed } > 1
                        val pointerPan = event.calculatePan()
                        pan += pointerPan
                        // Single-pointer drags are only taken over once zoomed in and past the touch slop,
                        // so they stay available to parents otherwise.
                        if (!gestureHandled) {
                            // This latches for the rest of the gesture. Two fingers are taken at
                            // once. One finger is taken only when scale is above 1 and the total
                            // drag exceeds the slop, so at scale 1 a single finger is never taken.
                            gestureHandled = multiTouch ||
                                (transform.scale > 1f && pan.getDistance() > viewConfiguration.touchSlop)
                        }
                        if (gestureHandled) {
                            val zoom = event.calculateZoom()
                            // Skips the update when the event carries neither zoom nor movement.
                            if (zoom != 1f || pointerPan != Offset.Zero) {
                                transform = transform.applyGesture(
                                    viewport = size,
                                    aspectRatio = aspectRatio,
                                    centroid = event.calculateCentroid(useCurrent = false),
                                    pan = pointerPan,
                                    zoom = zoom
                                )
                            }
                            // Consumes moved pointers, or every pointer during multi-touch, so
                            // parents do not scroll or drag on the same input.
                            event.changes.forEach { change ->
                                if (multiTouch || change.positionChanged()) change.consume()
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = imageBitmap,
            contentDescription = contentDescription,
            modifier = Modifier
                .aspectRatio(aspectRatio)
                .graphicsLayer {
                    scaleX = transform.scale
                    scaleY = transform.scale
                    translationX = transform.offset.x
                    translationY = transform.offset.y
                }
                .then(imageModifier),
            contentScale = ContentScale.Fit
        )
        // Drawn after the image, so the overlay sits on top and is not scaled or moved by the
        // transform.
        content()
    }
}
