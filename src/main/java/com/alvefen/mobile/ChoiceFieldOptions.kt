/*
 * Draws a scrollable single-choice option list for a dropdown-style field, where each option pairs
 * a canonical value with the label shown to the user. The row whose canonical value equals
 * selectedValue gets a tinted background, selectionColor text and a check icon. Tapping any row
 * first closes the menu through the shared expanded state, then passes that row's canonical value
 * to onSelected.
 */
package com.alvefen.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The caller owns expanded, and this function only ever sets it to false. An empty options list
 * renders an empty column.
 */
@Composable
internal fun ChoiceFieldOptions(
    options: List<Pair<String, String>>,
    selectedValue: String,
    expanded: MutableState<Boolean>,
    onSelected: (String) -> Unit,
    optionEndPadding: Dp,
    selectionColor: Color,
    optionWeight: FontWeight
) {
    // Scroll is applied before padding, so the 6dp inset scrolls along with the rows.
    // selectableGroup lets accessibility services treat the rows as one radio group.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(6.dp)
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Matching uses the canonical value, never the display label. If no value matches, no row
        // is highlighted. If values repeat, every matching row shows as selected.
        options.forEach { (canonicalValue, displayLabel) ->
            val selected = canonicalValue == selectedValue
            // clip comes before background and selectable, so the tint and the touch ripple both
            // follow ChoiceMenuRowShape. Padding comes last, so the whole padded row is clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 38.dp)
                    .clip(ChoiceMenuRowShape)
                    .background(if (selected) accentTint else white)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = {
                            expanded.value = false
                            onSelected(canonicalValue)
                        }
                    )
                    .padding(start = 10.dp, top = 5.dp, end = optionEndPadding, bottom = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all width left after the 16dp icon and the 8dp gap.
                // Labels longer than two lines are cut off with an ellipsis.
                Text(
                    text = displayLabel,
                    modifier = Modifier.weight(1f),
                    color = if (selected) selectionColor else ink,
                    fontWeight = if (selected) FontWeight.SemiBold else optionWeight,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The icon has no content description because the selectable modifier already
                // reports the selected state.
                if (selected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = selectionColor
                    )
                }
            }
        }
    }
}
