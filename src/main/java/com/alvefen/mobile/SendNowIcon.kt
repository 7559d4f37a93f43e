/*
 * Draws the send-now drawable at 18 dp with no content description, using the shared send-now
 * tint.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun SendNowIcon(sendNowEnabled: Boolean) {
    Icon(
        painter = painterResource(R.drawable.ic_message_send_now),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = sendNowIconTint.copy(alpha = if (sendNowEnabled) 1f else 0.38f),
    )
}
