/*
 * Defines the settings screen's outline icons as top-level vector values, each built through one
 * shared helper that parses SVG path data into a 24 by 24 stroked path. Every icon therefore
 * shares the same size, stroke width, black colour and rounded ends, so a change to their common
 * look is made only in the helper.
 */
package com.alvefen.mobile.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * A path string may hold several subpaths, each opened by its own M command; all of them are added
 * as one path and drawn with the same stroke.
 */
internal val AccountIcon = settingsIcon(
    name = "Account",
    path = "M12 4a4 4 0 1 1 0 8a4 4 0 1 1 0 -8 M4 21c0 -3.5 3.6 -6 8 -6s8 2.5 8 6",
)

internal val ChatIcon = settingsIcon(
    name = "Session",
    path = "M5 4h14a2 2 0 0 1 2 2v10a2 2 0 0 1 -2 2H9l-5 3V6a2 2 0 0 1 1 -2z",
)

internal val TerminalIcon = settingsIcon(
    name = "Terminal",
    path = "M5 4h14a2 2 0 0 1 2 2v12a2 2 0 0 1 -2 2H5a2 2 0 0 1 -2 -2V6a2 2 0 0 1 2 -2z M7 9l3 3l-3 3 M13 15h4",
)

internal val LinkIcon = settingsIcon(
    name = "Link",
    path = "M10 13.5l4 -4 M8.5 15.5l-1 1a3.5 3.5 0 0 1 -5 -5l4 -4a3.5 3.5 0 0 1 5 0 M15.5 8.5l1 -1a3.5 3.5 0 0 1 5 5l-4 4a3.5 3.5 0 0 1 -5 0",
)

internal val FolderIcon = settingsIcon(
    name = "Folder",
    path = "M3 7a2 2 0 0 1 2 -2h5l2 2h7a2 2 0 0 1 2 2v9a2 2 0 0 1 -2 2H5a2 2 0 0 1 -2 -2z",
)

internal val TrashIcon = settingsIcon(
    name = "Trash",
    path = "M3 6h18 M8 6V4a1 1 0 0 1 1-1h6a1 1 0 0 1 1 1v2 M5 6l1 14a1 1 0 0 0 1 1h10a1 1 0 0 0 1-1l1-14 M10 10v7 M14 10v7",
)

internal val SubscriptionIcon = settingsIcon(
    name = "Subscription",
    path = "M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1 -2 2H5a2 2 0 0 1 -2 -2V7a2 2 0 0 1 2 -2z M3 10h18 M7 15h5",
)

internal val ArchiveFilterIcon = settingsIcon(
    name = "Archive filters",
    path = "M4 7h5 M13 7h7 M4 17h10 M18 17h2 M13 7a2 2 0 1 1 -4 0a2 2 0 1 1 4 0 M18 17a2 2 0 1 1 -4 0a2 2 0 1 1 4 0",
)

internal val ArchiveSortIcon = settingsIcon(
    name = "Archive sort",
    path = "M7 4v16 M4 17l3 3l3 -3 M13 6h7 M13 11h5 M13 16h3",
)

// Builds a 24x24 outline icon stroked in black from SVG path data.
private fun settingsIcon(
    name: String,
    path: String,
): ImageVector {
    // Viewport and default size are both 24, so one path unit maps to one dp at the default size,
    // and path coordinates are written for a 0 to 24 space. No fill is passed, so only the outline
    // is drawn.
    return ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathParser().parsePathString(path).toNodes(),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}
