/*
 * Fetches a task frame's bytes via the supplied loader, passing a null result through unchanged.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.TaskViewItem

suspend fun loadTaskFrame(
    load: suspend (TaskViewItem, String) -> ByteArray?,
    item: TaskViewItem,
    generation: String
): ByteArray? = load(item, generation)
