/*
 * Builds a suspend reader that loads a frame's bytes through that frame's buffer, passing the
 * view's current generation token to the loader. Buffers persist across recompositions, while the
 * reader and the prefetch effect are rebuilt whenever the frame list, generation or loader
 * changes.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.alvefen.mobile.TaskFrameBuffer
import com.alvefen.mobile.TaskView
import com.alvefen.mobile.TaskViewItem
import com.alvefen.mobile.prefetchTaskFrames
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun rememberTaskFrameReader(
    view: TaskView,
    load: suspend (TaskViewItem, String) -> ByteArray,
): suspend (TaskViewItem) -> ByteArray {
    // Insertion-ordered map remembered for the composable's lifetime, so a frame that stays shown
    // keeps its buffer.
    val buffers = remember { linkedMapOf<TaskViewItem, TaskFrameBuffer>() }
    val frames = view.frames
    // Keeps one buffer per current frame and drops buffers of frames no longer shown.
    val buffersByFrame = remember(frames) {
        buffers.keys.retainAll(frames.toSet())
        frames.associateWith { buffers.getOrPut(it) { TaskFrameBuffer() } }
    }
    val generation = view.frameGeneration
    val readFrame: suspend (TaskViewItem) -> ByteArray = remember(buffersByFrame, generation, load) {
        { frame ->
            val buffer = buffersByFrame[frame] ?: throw CancellationException()
            val token = generation ?: throw CancellationException()
            buffer.read {
                load(frame, token)
            }
        }
    }
    val prefetchFrames: suspend CoroutineScope.() -> Unit = remember(view, readFrame) {
        { prefetchTaskFrames(view.frames, readFrame) }
    }
    // A change in any key cancels the running prefetch and starts a new one.
    LaunchedEffect(buffersByFrame, generation, prefetchFrames) {
        prefetchFrames()
    }
    return readFrame
}
