/*
 * A conversation-list row whose content slides left to uncover an archive button, driven by drag,
 * fling or an accessibility action. The caller owns the revealed flag. The row keeps only a live
 * drag offset, which overrides the animated resting position while a gesture runs and is cleared
 * on release. On release the row reports the chosen state through onReveal and animates to the
 * matching position once revealed changes. The button behind the content shows a spinner only when
 * archiving takes a while.
 */
package com.alvefen.mobile.conversations

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.line
import com.alvefen.mobile.settings.SettingsSecondary

import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun SwipeArchiveRow(
    shape: Shape,
    revealed: Boolean,
    disabled: Boolean,
    archiving: Boolean,
    onDragStart: () -> Unit,
    onReveal: (Boolean) -> Unit,
    onArchive: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    val actionWidth = 84.dp
    val actionWidthPx = with(LocalDensity.current) { actionWidth.toPx() }
    val flingPx = with(LocalDensity.current) { 350.dp.toPx() }
    // Live offset in pixels during a gesture, null otherwise; null lets the offset follow
    // revealed.
    var drag by remember { mutableStateOf<Float?>(null) }
    // While dragging, snap keeps the animated value equal to the finger position, so a release
    // tweens over 160 ms from where the finger left off to -actionWidthPx or 0.
    val animated by animateFloatAsState(
        targetValue = drag ?: if (revealed) -actionWidthPx else 0f,
        animationSpec = if (drag != null) snap() else tween(160),
        label = "archiveRowOffset",
    )
    val offset = drag ?: animated
    // Keyed on revealed and archiving, so the flag resets to false whenever either changes.
    var showArchiveProgress by remember(revealed, archiving) { mutableStateOf(false) }
    // Only show the spinner if archiving takes noticeably long.
    LaunchedEffect(revealed, archiving) {
        // If archiving ends within 250 ms, the key change cancels this effect and the spinner
        // never appears.
        if (revealed && archiving) {
            delay(250)
            showArchiveProgress = true
        }
    }
    // Starts from the animated value when no drag is active, so grabbing mid-animation doesn't
    // jump. The offset is clamped to move at most one button width left and never right.
    val state = rememberDraggableState { delta ->
        drag = ((drag ?: animated) + delta).coerceIn(-actionWidthPx, 0f)
    }
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, line, shape)
            .background(accentTint),
    ) {
        // The button is composed only while content has moved or is held open.
        if (offset < 0f || revealed) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                // Clicks count only when fully revealed and not disabled, so a partly dragged
                // button cannot archive.
                Box(
                    Modifier
                        .width(actionWidth)
                        .fillMaxHeight()
                        .clickable(enabled = revealed && !disabled, role = Role.Button, onClick = onArchive),
                    contentAlignment = Alignment.Center,
                ) {
                    if (showArchiveProgress) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp).semantics { contentDescription = "正在归档" },
                            color = accentInk,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            "归档",
                            color = if (disabled) SettingsSecondary else accentInk,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
        // The caller must apply this modifier to its content for the offset, gesture and
        // accessibility action to work.
        content(
            Modifier
                .absoluteOffset { IntOffset(offset.roundToInt(), 0) }
                .draggable(
                    state = state,
                    orientation = Orientation.Horizontal,
                    onDragStarted = { onDragStart() },
                    onDragStopped = { velocity ->
                        val actualOffset = drag ?: animated
                        val nextRevealed = when {
                            // A fast fling decides the result regardless of position; otherwise
                            // the half-width rule applies. With an 84 dp button, a slow release at
                            // -50 dp passes -42 dp and reveals, while one at -30 dp closes.
                            velocity < -flingPx -> true
                            velocity > flingPx -> false
                            else -> actualOffset < -actionWidthPx / 2
                        }
                        onReveal(nextRevealed)
                        drag = null
                    },
                )
                .semantics {
                    // Gives accessibility services a toggle in place of the swipe, labelled by the
                    // current state.
                    customActions = listOf(
                        CustomAccessibilityAction(if (revealed) "收起归档操作" else "显示归档操作") {
                            onReveal(!revealed)
                            true
                        },
                    )
                },
        )
    }
}
