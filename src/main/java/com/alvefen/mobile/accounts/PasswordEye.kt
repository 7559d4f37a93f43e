/*
 * Draws a password-visibility eye icon on an 18 dp canvas and wraps reads and writes of boolean
 * MutableState flags. Every icon coordinate is a fraction of the canvas width or height, so the
 * drawing scales with its size.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.paper

/**
 * Reads the boolean flag held by a login input's state.
 */
private fun loginInputValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value makes composables that read this state recompose.
 */
private fun setLoginInputValue(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

/**
 * "Show password" eye icon drawn with Compose Canvas, with a diagonal strike when the
 * password is visible.
 */
@Composable
internal fun PasswordEye(visible: Boolean, tint: Color) {
    Canvas(Modifier.size(18.dp)) {
        val w = size.width
        val h = size.height
        val lid = Path().apply {
            moveTo(w * 0.07f, h * 0.5f)
            // Control points outside the box put each curve's midpoint at 0.2h on top and 0.8h
            // below, for example 0.25·0.5 + 0.5·(−0.10) + 0.25·0.5 = 0.20.
            quadraticTo(w * 0.5f, h * -0.10f, w * 0.93f, h * 0.5f)
            quadraticTo(w * 0.5f, h * 1.10f, w * 0.07f, h * 0.5f)
            close()
        }
        val stroke = 1.3.dp.toPx()
        drawPath(lid, tint, style = Stroke(width = stroke))
        drawCircle(tint, radius = w * 0.13f, style = Stroke(width = stroke))
        if (visible) {
            // A wider line in the background colour clears space around the strike.
            val clearance = Stroke(width = 3.5.dp.toPx())
            drawLine(paper, Offset(w * 0.15f, h * 0.15f), Offset(w * 0.85f, h * 0.85f), strokeWidth = clearance.width)
            // The strike is drawn after the clearance line so it sits on top, and it runs slightly
            // past both ends of the cleared gap.
            drawLine(tint, Offset(w * 0.1f, h * 0.1f), Offset(w * 0.9f, h * 0.9f), strokeWidth = stroke)
        }
    }
}
