/*
 * Renders a single-line model label inside a padded, clipped Row, made of an optional name and an
 * optional level, with a ripple driven by a shared interaction source. Before composing, it
 * measures the name with the TextMeasurer to decide how wide the level may grow. This splits the
 * available width so the name keeps up to half, and the level receives whatever the name does not
 * use.
 */
package com.alvefen.mobile

import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ModelLabelContent(
    private val modelLabel: ComposerModelLabel,
    private val density: Density,
    private val optionHeight: Dp,
    private val interaction: MutableInteractionSource,
    private val textMeasurer: TextMeasurer,
    private val modelStyle: TextStyle,
    private val colors: ColorScheme
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val width = scope.maxWidth
        // The name is measured against at most half of the free width; the level gets the rest.
        val levelMaxWidth = if (modelLabel.name == null || modelLabel.level == null) {
            width
        } else {
            // This is the free width after both side paddings and the single gap between the
            // texts, floored at zero.
            val content = (
                width - modelLabelHorizontalPadding * 2 - modelLabelSpacing
                ).coerceAtLeast(0.dp)
            val nameMaxPx = with(density) { (content / 2).roundToPx() }
            val nameWidth = with(density) {
                // The name is measured as a single line with ellipsis under the half-width cap, so
                // the result is the smaller of the name's natural width and that cap.
                textMeasurer.measure(
                    text = modelLabel.name,
                    style = modelStyle,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = nameMaxPx)
                ).size.width.toDp()
            }
            // For example, with 200dp of content a 60dp name leaves the level 140dp, while a very
            // long name is capped at 100dp and leaves 100dp.
            content - nameWidth
        }
        Row(
            modifier = Modifier
                .height(optionHeight)
                .clip(composerOptionShape)
                .indication(interaction, ripple())
                .padding(horizontal = modelLabelHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(modelLabelSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Because it is weighted without fill, the name is measured after the level and takes
            // only the remaining width, shrinking with an ellipsis if needed.
            modelLabel.name?.let {
                Text(
                    it,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = modelStyle
                )
            }
            modelLabel.level?.let {
                Text(
                    it,
                    modifier = Modifier.widthIn(max = levelMaxWidth),
                    color = colors.primary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = modelStyle
                )
            }
        }
    }
}
