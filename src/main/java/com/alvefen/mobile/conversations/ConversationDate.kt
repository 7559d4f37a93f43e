/*
 * Builds a full-width, centred day-and-time label for a conversation timestamp, and defines the
 * corner shape for user message bubbles.
 */
package com.alvefen.mobile.conversations

import android.text.format.DateUtils
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.muted

/**
 * Corners run top-start, top-end, bottom-end, bottom-start, so only the bottom-end corner is
 * tightened to 4dp.
 */
val userMessageShape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)

// Centered label showing the day (or "today") and the time of a timestamp.
@Composable
fun ConversationDate(timestamp: Long) {
    val context = LocalContext.current
    // isToday checks the epoch-millis timestamp against the device's current clock, so the label
    // can change across midnight.
    val date = if (DateUtils.isToday(timestamp)) {
        "\u4eca\u5929"
    } else {
        DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE)
    } + "  \u00b7  " + DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME)
    // fillMaxWidth lets the centre alignment span the whole row, and muted is passed positionally
    // as the text colour.
    Text(date, Modifier.fillMaxWidth(), muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
}
