/*
 * Renders the row under a chat message: a time and status label, optional copy, edit, send-now,
 * withdraw, delete, forward, retry and status-check buttons, and a short-lived confirmation pill drawn over the
 * screen. MessageFeedbackHost publishes a callback through LocalMessageFeedback, and MessageFooter
 * reads it and calls it after copying text. A footer must therefore sit inside the host's content
 * for the pill to appear. The glyph composables draw small stroked icons on an 18 dp canvas,
 * placing every point as a fraction of the canvas size.
 */
package com.alvefen.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.text.format.DateUtils
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The default is a lambda that does nothing, so footers composed outside MessageFeedbackHost still
 * copy text but show no confirmation.
 */
val LocalMessageFeedback = staticCompositionLocalOf<(String) -> Unit> { {} }
/**
 * Only the alpha applied to this tint changes with the send-now enabled state.
 */
internal val sendNowIconTint = Color(0xFF68758D)

/**
 * Wraps content in a full-size Box, hands it the callback, and draws the latest message centered
 * above it until a timeout clears it. Only one message shows at a time, and a new call replaces
 * the old one and restarts the timer.
 */
@Composable
fun MessageFeedbackHost(content: @Composable () -> Unit) {
    // A fresh key per message lets the same text be shown again.
    var feedback by remember { mutableStateOf<Pair<Any, String>?>(null) }
    // Remembered once so the callback keeps the same identity across recompositions. Each call
    // pairs the text with a new Any(), so two identical messages still count as different state
    // values.
    val showFeedback = remember {
        { message: String -> feedback = Any() to message }
    }
    val accessibilityManager = LocalAccessibilityManager.current
    // Keyed on the pair, so each new message cancels the previous wait and starts a fresh one. The
    // effect also restarts if the accessibility manager changes.
    LaunchedEffect(feedback, accessibilityManager) {
        val currentFeedback = feedback ?: return@LaunchedEffect
        // Lets accessibility settings lengthen the 2 second display. With no manager the wait
        // stays at 2000 ms. The icon and text flags match the pill's contents.
        val timeout = accessibilityManager?.calculateRecommendedTimeoutMillis(
            2_000L,
            containsIcons = true,
            containsText = true
        ) ?: 2_000L
        delay(timeout)
        // Compares keys by identity, so a newer message set during the delay is not cleared by
        // this older one.
        if (feedback?.first === currentFeedback.first) {
            feedback = null
        }
    }

    // Content is emitted first and the pill after it, so the pill stacks on top.
    Box(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalMessageFeedback provides showFeedback, content = content)
        // Only the text half of the pair is shown. The polite live region lets screen readers
        // announce the message without interrupting current speech.
        feedback?.second?.let { message ->
            Row(
                Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 16.dp)
                    .widthIn(min = 144.dp)
                    .heightIn(min = 44.dp)
                    .shadow(8.dp, CircleShape, clip = false)
                    .background(ink.copy(alpha = 0.96f), CircleShape)
                    .padding(horizontal = 20.dp, vertical = 10.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                Alignment.CenterVertically
            ) {
                // Has no description because the text beside it already carries the meaning.
                Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = white)
                Text(
                    message,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    ),
                    color = white
                )
            }
        }
    }
}

/**
 * Each action button appears only when its callback is non-null, and its enabled flag both blocks
 * the click and dims the icon. Buttons always follow the label in the fixed order copy, edit, send
 * now, withdraw, delete, forward, retry resume, check resume.
 */
@Composable
fun MessageFooter(
    text: String,
    timestampMs: Long? = null,
    status: String? = null,
    failed: Boolean = false,
    alignEnd: Boolean = false,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onWithdrawQueued: (() -> Unit)? = null,
    withdrawDescription: String = "撤销排队消息",
    withdrawEnabled: Boolean = true,
    onForward: (() -> Unit)? = null,
    forwardEnabled: Boolean = true,
    onRetryResume: (() -> Unit)? = null,
    retryResumeEnabled: Boolean = true,
    onCheckResume: (() -> Unit)? = null,
    checkResumeEnabled: Boolean = true,
    onSendNow: (() -> Unit)? = null,
    sendNowEnabled: Boolean = true
) {
    val context = LocalContext.current
    val showFeedback = LocalMessageFeedback.current
    val colorScheme = MaterialTheme.colorScheme
    // Blank statuses count as absent, so a status of spaces adds neither text nor a separator.
    val normalizedStatus = status?.takeIf(String::isNotBlank)
    val hasContent = text.isNotBlank()
    val hasActions = onDelete != null || onWithdrawQueued != null || onEdit != null || onRetryResume != null ||
        onForward != null || onCheckResume != null || onSendNow != null
    // Emits nothing when there is no time, no status, no text to copy and no action, so an empty
    // footer takes no space.
    if (timestampMs == null && normalizedStatus == null && !hasContent && !hasActions) return

    // Times from today show only the clock, and older ones add the date with an abbreviated month.
    // The trailing or belongs to the else branch, so a timestamp from yesterday formats with
    // SHOW_TIME, SHOW_DATE and ABBREV_MONTH together.
    val timeLabel = timestampMs?.let { time ->
        DateUtils.formatDateTime(
            context, time,
            DateUtils.FORMAT_SHOW_TIME or
                if (DateUtils.isToday(time)) 0 else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
        )
    }
    val mutedColor = colorScheme.onSurfaceVariant
    // Shared 48 dp touch target for every action button.
    val actionSize = Modifier.size(48.dp)

    // alignEnd moves the children to the end of the row but keeps their order.
    Row(
        Modifier.fillMaxWidth(),
        if (alignEnd) Arrangement.End else Arrangement.Start,
        Alignment.CenterVertically
    ) {
        if (timeLabel != null || normalizedStatus != null) {
            // The label is weighted without fill, so it is measured after the buttons and shrinks,
            // wrapping to two lines and then ellipsizing, instead of pushing them out.
            Text(
                buildAnnotatedString {
                    timeLabel?.let { append(it) }
                    // The status gets a middle-dot separator only when a time precedes it. For
                    // example, time 10:05 and status Sent give "10:05 · Sent", with only the
                    // status span turned to the error colour when failed is set.
                    normalizedStatus?.let { value ->
                        if (timeLabel != null) append(" · ")
                        withStyle(
                            SpanStyle(
                                color = if (failed) colorScheme.error
                                else colorScheme.onSurfaceVariant
                            )
                        ) {
                            append(value)
                        }
                    }
                },
                Modifier
                    .weight(1f, fill = false)
                    .then(
                        if (normalizedStatus != null) Modifier.semantics {
                            // Set only when a status exists, so status changes are announced while
                            // a time-only label stays silent.
                            liveRegion = LiveRegionMode.Polite
                        } else Modifier
                    ),
                color = mutedColor,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (hasContent) {
            // Copies the result of markdownPlainText rather than the raw text. If that result is
            // blank, nothing is copied and no confirmation appears.
            IconButton(
                onClick = {
                    val plainText = markdownPlainText(text)
                    if (plainText.isNotBlank()) {
                        // If the clipboard service is null the run block is skipped, so no
                        // feedback is shown. Feedback is shown only after setPrimaryClip has been
                        // called.
                        context.getSystemService(ClipboardManager::class.java)?.run {
                            setPrimaryClip(ClipData.newPlainText("消息", plainText))
                            showFeedback("复制成功")
                        }
                    }
                },
                modifier = actionSize.semantics {
                    contentDescription = "复制消息"
                }
            ) { CopyIcon(mutedColor, onSendNow, onWithdrawQueued, onRetryResume, onCheckResume) }
        }
        if (onEdit != null) {
            IconButton(onClick = onEdit, modifier = actionSize) {
                EditIcon(hasContent, onRetryResume, mutedColor)
            }
        }
        if (onSendNow != null) {
            IconButton(
                enabled = sendNowEnabled,
                onClick = onSendNow,
                modifier = actionSize.semantics {
                    contentDescription = "立即发送这条消息"
                }
            ) { SendNowIcon(sendNowEnabled) }
        }
        if (onWithdrawQueued != null) {
            IconButton(
                enabled = withdrawEnabled,
                onClick = onWithdrawQueued,
                modifier = actionSize.semantics {
                    contentDescription = withdrawDescription
                }
            ) { UndoIcon(withdrawEnabled, mutedColor, hasContent, onSendNow) }
        }
        if (onDelete != null) {
            IconButton(onClick = onDelete, modifier = actionSize) {
                Icon(Icons.Default.Delete, null, Modifier.size(18.dp), tint = mutedColor)
            }
        }
        if (onForward != null) {
            IconButton(
                enabled = forwardEnabled,
                onClick = onForward,
                modifier = actionSize
            ) {
                // scaleX of -1 mirrors the reply arrow horizontally, so it points the other way.
                Icon(
                    Icons.AutoMirrored.Filled.Reply,
                    null,
                    Modifier
                        .size(18.dp)
                        .graphicsLayer(scaleX = -1f),
                    tint = mutedColor.copy(alpha = if (forwardEnabled) 0.9f else 0.35f)
                )
            }
        }
        if (onRetryResume != null) {
            IconButton(
                enabled = retryResumeEnabled,
                onClick = onRetryResume,
                modifier = actionSize
            ) { RetryIcon(hasContent, onEdit, retryResumeEnabled, mutedColor) }
        }
        if (onCheckResume != null) {
            IconButton(
                enabled = checkResumeEnabled,
                onClick = onCheckResume,
                modifier = actionSize.semantics {
                    contentDescription = "查看状态"
                }
            ) { CheckStatusIcon(checkResumeEnabled, mutedColor, hasContent) }
        }
    }
}

/**
 * Draws an almond outline from two cubic curves that meet at 8% and 92% of the width on the middle
 * line. A pupil circle sits at the centre with a radius of 13% of the width, about 2.3 dp on the
 * 18 dp canvas.
 */
@Composable
internal fun EyeGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier.size(18.dp)) {
        val stroke = Stroke(1.3.dp.toPx(), join = StrokeJoin.Round)
        val eye = Path().apply {
            moveTo(size.width * 0.08f, size.height * 0.5f)
            cubicTo(size.width * 0.3f, size.height * 0.14f, size.width * 0.7f, size.height * 0.14f, size.width * 0.92f, size.height * 0.5f)
            cubicTo(size.width * 0.7f, size.height * 0.86f, size.width * 0.3f, size.height * 0.86f, size.width * 0.08f, size.height * 0.5f)
            close()
        }
        drawPath(eye, color, style = stroke)
        drawCircle(color, size.width * 0.13f, style = stroke)
    }
}

/**
 * Draws two overlapping rounded squares, each 65% of the canvas. The back square is stroked under
 * a ClipOp.Difference clip of the front square's rectangle, so the part it would draw inside the
 * front square is skipped and the front square reads as on top. On an 18 dp canvas the back square
 * starts at 18 × 0.2 × 0.45 ≈ 1.6 dp. The front square starts at 18 × 0.2 × 1.45 ≈ 5.2 dp and ends
 * near 16.9 dp.
 */
@Composable
fun CopyGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier.size(18.dp)) {
        val stroke = 1.2.dp.toPx()
        val iconStroke = Stroke(stroke)
        // The corner radius equals the stroke width, so the rounding scales with the line
        // thickness.
        val corner = CornerRadius(stroke, stroke)
        val boxSize = Size(size.width * 0.65f, size.height * 0.65f)
        val back = Offset(size.width * 0.2f * 0.45f, size.width * 0.2f * 0.45f)
        val front = Offset(size.width * 0.2f * 1.45f, size.width * 0.2f * 1.45f)
        clipRect(front.x, front.y, front.x + boxSize.width, front.y + boxSize.height, ClipOp.Difference) {
            drawRoundRect(color, back, boxSize, corner, iconStroke)
        }
        drawRoundRect(color, front, boxSize, corner, iconStroke)
    }
}

/**
 * Draws an open path with round caps and joins. The first subpath is an arrowhead whose tip is at
 * 12% of the width and 33% of the height. A second subpath restarts at that tip and runs right to
 * 62% of the width. It then curves through a half loop down to 83% of the height and returns left
 * to 30% of the width.
 */
@Composable
internal fun UndoGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier.size(18.dp)) {
        val path = Path().apply {
            moveTo(size.width * 0.35f, size.height * 0.1f)
            lineTo(size.width * 0.12f, size.height * 0.33f)
            lineTo(size.width * 0.35f, size.height * 0.56f)
            // Starting a new subpath here keeps the shaft from joining the arrowhead's lower
            // stroke end at 56% height.
            moveTo(size.width * 0.12f, size.height * 0.33f)
            lineTo(size.width * 0.62f, size.height * 0.33f)
            cubicTo(size.width * 0.96f, size.height * 0.33f, size.width * 0.96f, size.height * 0.83f, size.width * 0.62f, size.height * 0.83f)
            lineTo(size.width * 0.3f, size.height * 0.83f)
        }
        drawPath(
            path,
            color,
            style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}
