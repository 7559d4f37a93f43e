/*
 * Draws a conversation screen's top bar in Compose: a row with a fixed back-button slot, a
 * weighted, centered text column and a balancing spacer, then a divider underneath. It holds no
 * state, so every recomposition shows only what the parameters give it.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted

// Header with a back button, a title, an optional subtitle or action, and a divider.

@Composable
fun ConversationHeader(
    title: String,
    subtitle: String,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    action: (@Composable () -> Unit)? = null,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The minimum height of 58dp lets the row grow if a larger title style or a tall action
        // needs more room.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed 48dp box keeps the back slot's width constant whatever the IconButton
            // measures, which is what lets the trailing spacer balance it exactly.
            Box(Modifier.width(48.dp), contentAlignment = Alignment.CenterStart) {
                // Taps are forwarded straight to onBack, and "Back" is the label read by
                // accessibility services.
                IconButton(
                    onClick = onBack,
                ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back") }
            }
            // Weight 1f gives this column all width left after both 48dp slots and the padding,
            // e.g. 360dp − 24dp − 96dp = 240dp.
            Column(
                Modifier.weight(1f).padding(vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title is kept to one ellipsized line so long names can't push the side slots
                // out, and SemiBold overrides the weight in titleStyle.
                Text(
                    title,
                    color = ink,
                    style = titleStyle,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
                // A non-null action replaces the subtitle entirely, so subtitle is ignored even
                // when it isn't blank.
                if (action != null) action() else {
                    // An empty or whitespace-only subtitle adds no child, so the column holds only
                    // the title.
                    if (subtitle.isNotBlank()) Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Mirrors the back button's width so the title stays centered.
            Spacer(Modifier.width(48.dp))
        }
        // The divider sits outside the padded row, so it spans the full width.
        HorizontalDivider(color = line)
    }
}
