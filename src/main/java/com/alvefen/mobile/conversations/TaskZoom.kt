/*
 * Pairs a task view item with an optional thumbnail and a nullable generation string.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import com.alvefen.mobile.TaskViewItem

internal data class TaskZoom(
    val item: TaskViewItem,
    val thumbnail: Bitmap?,
    /** 弹层打开那一刻的终端拓扑代次。 */
    val frameGeneration: String?,
)
