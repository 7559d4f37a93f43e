/*
 * Defines the app's shared palette as top-level colour values and ConversationTheme, which hands
 * the same palette to MaterialTheme, so screens that read the colour values directly and screens
 * that read MaterialTheme.colorScheme agree. The palette is a cool paper background under dark
 * navy ink, with a blue accent for selection, amber for work in progress and warnings, and forest
 * green for ready or finished states.
 */
package com.alvefen.mobile

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val ink = Color(0xFF152542)
val muted = Color(0xFF5F6B80)
val paper = Color(0xFFF4F6FA)
val white = Color(0xFFFFFFFF)
val line = Color(0xFFE1E6EF)
val accent = Color(0xFF4C6FE8)

/**
 * The accent as text and icon colour: darker than accent, so it stays readable on accentTint.
 */
val accentInk = Color(0xFF2F56D3)
val accentTint = Color(0xFFE4EBFF)
val amber = Color(0xFFA35F00)
val amberLight = Color(0xFFFFF3DC)
val forest = Color(0xFF237A4B)

/**
 * Background of added lines in a file diff; their text and gutter use forest.
 */
val mint = Color(0xFFE3F5EA)
val warn = Color(0xFFC23B22)
val menuBorder = Color(0xFFD3DBE8)

/**
 * Link colour inside conversation Markdown.
 */
val conversationAccent = accentInk

/**
 * Screen background while a conversation or a new-conversation draft is open.
 */
val conversationBackground = Color(0xFFFBFCFE)

/**
 * Clips each option row in a ChoiceFieldOptions menu, so the selected tint and the ripple share
 * the corners.
 */
internal val ChoiceMenuRowShape: Shape = RoundedCornerShape(8.dp)

/**
 * Border of a ChoiceFieldContent button while its menu is open; menuBorder is used otherwise.
 */
internal val ChoiceFieldExpandedBorder = accent

/**
 * Wraps content in MaterialTheme with a light colour scheme built from the palette above.
 */
@Composable
fun ConversationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = accentInk,
            onPrimary = white,
            primaryContainer = accentTint,
            onPrimaryContainer = ink,
            secondary = accentInk,
            onSecondary = white,
            secondaryContainer = accentTint,
            onSecondaryContainer = ink,
            background = paper,
            onBackground = ink,
            surface = white,
            onSurface = ink,
            surfaceVariant = paper,
            onSurfaceVariant = muted,
            surfaceContainer = white,
            surfaceContainerLow = white,
            surfaceContainerHigh = white,
            outline = menuBorder,
            outlineVariant = line,
            error = warn,
            onError = white,
        ),
        content = content,
    )
}
