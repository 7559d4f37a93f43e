/*
 * Draws the login emblem: two thin rings around a shared centre and two small dots, laid out on a
 * 136-unit grid, with Logo centred over them.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import com.alvefen.mobile.Logo
import kotlin.math.roundToInt

@Composable
internal fun LoginOrbit(size: Dp) {
  Box(
    Modifier.size(size),
    contentAlignment = Alignment.Center,
  ) {
    Canvas(Modifier.matchParentSize()) {
      // The artwork is laid out on a 136-unit grid and scaled to the canvas width.
      val scale = this@Canvas.size.width / 136f
      // Scaling about the origin maps grid units to pixels; a 272px-wide canvas gives scale 2,
      // moving the centre (68,68) to (136,136).
      withTransform({ scale(scale, scale, Offset.Zero) }) {
        drawCircle(
          color = Color(0xFFD4DFFF),
          radius = 67f,
          center = Offset(68f, 68f),
          style = Stroke(1f),
        )
        drawCircle(
          color = Color(0xFFE1E9FF),
          radius = 51f,
          center = Offset(68f, 68f),
          style = Stroke(1f),
        )
        drawCircle(Color(0xFF7994FF), 3.5f, Offset(25f, 21f))
        drawCircle(Color(0xFF9DB3FF), 3f, Offset(117f, 114f))
      }
    }
    // Logo gets 64/136 of the box's dp value, rounded: a 136.dp box gives 64 and a 100.dp box
    // gives 47.
    Logo((64f * size.value / 136f).roundToInt())
  }
}
