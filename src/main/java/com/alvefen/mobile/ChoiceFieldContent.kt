/*
 * Renders the clickable field of a dropdown-style choice as a Compose button, and the object
 * itself can be passed around as a composable lambda because all its inputs come in through the
 * constructor. It shares two pieces of state with its caller. The expanded flag is read to pick
 * the border, chevron and accessibility state, and is set to true on click. anchorWidth receives
 * the button's measured width in pixels, so the caller can size related content to match the
 * field.
 */
package com.alvefen.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Anchor button of the choice field: shows the current value and opens the menu when clicked.
internal class ChoiceFieldContent(
    private val fieldHeight: Float,
    private val label: String,
    private val available: Boolean,
    private val expanded: MutableState<Boolean>,
    private val fieldRadius: Float,
    private val fieldPadding: Float,
    private val anchorWidth: MutableIntState,
    private val leadingIcon: ImageVector?,
    private val selectionColor: Color,
    private val current: String,
    private val hasLeadingIcon: Boolean,
) : @Composable (() -> Unit) {
    /**
     * expanded.value is read during composition, so changing the flag recomposes the button with
     * the new border, chevron and state description.
     */
    @Composable
    override fun invoke() {
        // Keyed on expanded, so the same lambda instance is reused across recompositions while the
        // state object stays the same. It only ever sets the flag to true, so collapsing is left
        // to whoever else holds expanded.
        val onClick: () -> Unit = remember(expanded) {
            {
                expanded.value = true
            }
        }
        // heightIn sets only a minimum height, so taller content can still grow the button.
        // onSizeChanged writes the width in pixels, not dp, into anchorWidth each time the
        // measured size changes.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(fieldHeight.dp)
                .onSizeChanged(remember(anchorWidth) { { size -> anchorWidth.intValue = size.width } })
                .semantics {
                    contentDescription = label
                    // A disabled field announces only its label, and the open or closed state
                    // description is added only while the button is enabled.
                    if (available) {
                        // Chooses between two fixed state strings from expanded.value, using the
                        // first while expanded.
                        stateDescription = if (expanded.value) "\u5df2\u5c55\u5f00" else "\u5df2\u6536\u8d77"
                    }
                },
            enabled = available,
            shape = RoundedCornerShape(fieldRadius.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = paper,
                contentColor = ink,
                disabledContainerColor = paper,
                disabledContentColor = muted,
            ),
            border = BorderStroke(
                1.dp,
                if (expanded.value) ChoiceFieldExpandedBorder else menuBorder,
            ),
            contentPadding = PaddingValues(horizontal = fieldPadding.dp, vertical = 8.dp),
        ) {
            // Optional leading icon, the current value truncated to one line, and the expand/collapse chevron.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null leadingIcon drops the icon entirely, so the row starts directly with the
                // text.
                leadingIcon?.let {
                    // The icon has no content description because the button's semantics already
                    // carry the label. It turns muted along with the button when unavailable.
                    Icon(it, null, modifier = Modifier.size(18.dp), tint = if (available) selectionColor else muted)
                }
                // weight(1f) gives the text whatever width the icons leave, so a long value is cut
                // to one line with an ellipsis rather than pushing the chevron out.
                Text(
                    text = current,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The tint checks hasLeadingIcon, not leadingIcon. With expanded true and
                // hasLeadingIcon false the chevron keeps the fixed grey, and only when both are
                // true does it take selectionColor.
                Icon(
                    imageVector = if (expanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (expanded.value && hasLeadingIcon) selectionColor else Color(0xFF68758D),
                )
            }
        }
    }
}
