/*
 * Bitmap callback that writes a new zoom state holding its item and the loaded bitmap.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.alvefen.mobile.TaskViewItem

private class ZoomLoadCallback(private val item: TaskViewItem, private val generation: String, private val zoom: MutableState<TaskZoom?>) : (Bitmap) -> Unit {
    /**
     * The generation is kept only when the item is a frame; other items get null.
     */
    override fun invoke(bitmap: Bitmap) = Unit.also { zoom.value = TaskZoom(item, bitmap, if (item.isFrame) generation else null) }
}
