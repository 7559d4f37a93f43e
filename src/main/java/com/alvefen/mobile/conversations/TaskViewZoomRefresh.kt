/*
 * Awaits a refreshed copy of the displayed item and rebuilds the zoom state from it, with both
 * bitmap and generation cleared to null.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.MutableState

import com.alvefen.mobile.TaskViewItem

internal suspend fun refreshZoomItem(onRefresh: suspend (TaskViewItem) -> TaskViewItem, displayed: TaskViewItem, zoom: MutableState<TaskZoom?>) {
    val refreshed = onRefresh(displayed)
    // Only replace the zoomed item if it is still the one that was refreshed.
    if (zoom.value?.item?.id == displayed.id) zoom.value = TaskZoom(refreshed, null, null)
}
