/*
 * Compose-observable state for one thumbnail load: a bitmap held weakly so the garbage collector
 * may clear it, a failure message and an attempt counter.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.lang.ref.WeakReference

internal class TaskThumbnail {
    var image: WeakReference<Bitmap>? by mutableStateOf(null)
    var failure: String? by mutableStateOf(null)
    var attempt by mutableIntStateOf(0)
}
