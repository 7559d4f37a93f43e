/*
 * Renders a circular overflow button that opens a popup for filtering the session list by agent
 * and choosing its sort order, along with the shared row composables and stroked icons that popup
 * uses. DashboardSessionMenu keeps only the current popup page as local state: null means closed,
 * a tap sets ROOT, dismissal resets it to null, and SessionMenuSurface moves between pages
 * through pageState. Filter and sort values are never stored here; they arrive as parameters and
 * every choice goes straight back out through onAgentSelected or onSortSelected. SessionSubmenu
 * wraps radio-style SessionMenuChoice rows under a back row, and SessionMenuEntry draws a row with
 * a trailing right arrow.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.ink
import com.alvefen.mobile.line
import com.alvefen.mobile.muted
import com.alvefen.mobile.white

/**
 * Stateless for filter and sort, so the caller must feed the updated agentFilter and sort back in
 * for the button highlight and the checked rows to change.
 */
@Composable
fun DashboardSessionMenu(
    agents: List<Pair<String, String>>,
    agentFilter: String?,
    sort: DashboardSessionSort,
    canSortByCreation: Boolean,
    onAgentSelected: (String?) -> Unit,
    onSortSelected: (DashboardSessionSort) -> Unit,
) {
    // Not saved across configuration changes, so an open popup closes when the activity is
    // recreated.
    val pageState = remember { mutableStateOf<MenuPage?>(null) }
    var page by pageState
    // The first element of each pair is matched against agentFilter and the second is shown as the
    // label. A filter that matches no pair gives null here, so it is left out of the summary but
    // still marks the button active.
    val agentLabel = agents.firstOrNull { it.first == agentFilter }?.second
    // The button is highlighted while the popup is open or when either option differs from its
    // default, which means no agent filter and RECENT_ACTIVITY.
    val hasActiveOption = page != null ||
        agentFilter != null ||
        sort != DashboardSessionSort.RECENT_ACTIVITY
    // Null parts are dropped before joining. With the popup closed, a matched agent labelled "A"
    // and a non-default sort labelled "B", the summary is "A，B". With everything at its default it
    // is an empty string.
    val optionSummary = listOfNotNull(
        "已展开".takeIf { page != null },
        agentLabel,
        sort.label.takeIf { sort != DashboardSessionSort.RECENT_ACTIVITY },
    ).joinToString("，")
    IconButton(
        onClick = { page = MenuPage.ROOT },
        modifier = Modifier.size(48.dp).semantics {
            // Skipping the empty case means an unfiltered, default-sorted button gets no extra
            // state announcement from accessibility services.
            if (optionSummary.isNotEmpty()) stateDescription = optionSummary
        },
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(if (hasActiveOption) accentTint else white, CircleShape)
                .border(1.dp, if (hasActiveOption) Color(0xFFCFDBFF) else line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                EllipsisIcon,
                contentDescription = "更多会话选项",
                modifier = Modifier.size(19.dp),
                tint = if (hasActiveOption) accentInk else muted,
            )
            // Copied to a local val because a delegated var cannot be smart-cast to non-null.
            val currentPage = page
            if (currentPage != null) {
                // The position provider works in pixels, so the 8dp gap is converted with the
                // current density. Keying remember on gapPx rebuilds the provider when the density
                // changes.
                val gapPx = with(LocalDensity.current) { 8.dp.roundToPx() }
                val popupPosition = remember(gapPx) { SessionMenuPosition(gapPx) }
                // Declared inside the 38dp Box, so the popup is positioned relative to that
                // circle. focusable lets the popup take focus, so back presses and outside taps
                // reach onDismissRequest, which closes it.
                Popup(
                    popupPositionProvider = popupPosition,
                    onDismissRequest = { page = null },
                    properties = PopupProperties(focusable = true),
                ) {
                    SessionMenuSurface(
                        shownPage = currentPage,
                        pageState = pageState,
                        agentFilter = agentFilter,
                        onAgentSelected = onAgentSelected,
                        agents = agents,
                        canSortByCreation = canSortByCreation,
                        sort = sort,
                        onSortSelected = onSortSelected,
                    )
                }
            }
        }
    }
}

/**
 * A tappable row with a leading icon, a label that takes the remaining width and a trailing right
 * arrow.
 */
@Composable
internal fun SessionMenuEntry(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons pass no content description because the label Text already names the row.
        Icon(icon, null, Modifier.size(16.dp), accentInk)
        Text(
            label,
            Modifier.weight(1f),
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(16.dp), tint = muted)
    }
}

/**
 * Any content placed here should be SessionMenuChoice rows, because they sit inside a
 * selectableGroup.
 */
@Composable
internal fun SessionSubmenu(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // clip comes before clickable so the press ripple follows ChoiceShape's rounded corners
        // and does not show as a square.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(ChoiceShape)
                .clickable(
                    role = Role.Button,
                    onClickLabel = "返回会话选项",
                    onClick = onBack,
                )
                .padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, null, Modifier.size(15.dp), tint = muted)
            Text(
                title,
                color = muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(Modifier.padding(horizontal = 8.dp).padding(top = 3.dp, bottom = 1.dp), color = line)
        // selectableGroup lets accessibility services treat the choices as one radio group.
        Column(Modifier.selectableGroup()) { content() }
    }
}

/**
 * A radio-style row whose check mark, bold text, tinted fill and accent colour all depend on
 * selected.
 */
@Composable
internal fun SessionMenuChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // Disabled wins over selected, so a selected but disabled row is drawn in faded muted colour.
    val color = when {
        !enabled -> muted.copy(alpha = 0.65f)
        selected -> accentInk
        else -> ink
    }
    // Modifier order matters here. The clip and touch area cover the full row, including the 2dp
    // outer gap, but the fill is drawn only inside that gap, so stacked rows stay visibly
    // separate. The 44dp minimum applies inside the gap, which makes each row at least 48dp tall.
    Row(
        Modifier.fillMaxWidth()
            .clip(ChoiceShape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(vertical = 2.dp)
            .heightIn(min = 44.dp)
            .background(if (selected) accentTint else white, ChoiceShape)
            .padding(horizontal = 9.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional icon stays muted unless the row is selected. In that case it takes the same
        // colour as the text.
        if (icon != null) {
            Icon(
                icon,
                null,
                Modifier.size(16.dp),
                tint = if (selected) color else muted,
            )
        }
        Text(
            label,
            Modifier.weight(1f),
            color = color,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        // Only the selected row gets the check mark, so an unselected row leaves that trailing
        // space empty.
        if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(16.dp), tint = color)
    }
}

/**
 * One shape is shared by clip and background so the fill and the ripple outline line up.
 */
private val ChoiceShape = RoundedCornerShape(9.dp)

// Builds a 24dp stroked outline icon from SVG path data.
private fun sessionMenuIcon(name: String, pathData: String) = ImageVector.Builder(
    name,
    24.dp,
    24.dp,
    24f,
    24f,
).addPath(
    androidx.compose.ui.graphics.vector.PathParser().parsePathString(pathData).toNodes(),
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 2f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

/**
 * Private to this file and used only for the trigger button.
 */
private val EllipsisIcon = sessionMenuIcon(
    "More options",
    "M5 11.4a.6 .6 0 1 1 0 1.2a.6 .6 0 0 1 0 -1.2 M12 11.4a.6 .6 0 1 1 0 1.2a.6 .6 0 0 1 0 -1.2 M19 11.4a.6 .6 0 1 1 0 1.2a.6 .6 0 0 1 0 -1.2",
)

/**
 * Built with the same helper, so it is a 24dp outline with a 2dp stroke and round caps and joins.
 */
internal val FilterIcon = sessionMenuIcon(
    "Filter",
    "M3 6h18 M6 12h12 M10 18h4",
)

internal val SortIcon = sessionMenuIcon(
    "Sort",
    "M7 20V4 M3 8l4 -4l4 4 M17 4v16 M13 16l4 4l4 -4",
)

internal val LayersIcon = sessionMenuIcon(
    "Layers",
    "M12 3l9 5l-9 5l-9 -5z M3 12l9 5l9 -5 M3 16l9 5l9 -5",
)

/**
 * Like the other icons, it is stroked in black, so its final colour comes from the tint given to
 * Icon.
 */
internal val AsteriskIcon = sessionMenuIcon(
    "Asterisk",
    "M12 5v14 M6 8.5l12 7 M18 8.5l-12 7",
)
