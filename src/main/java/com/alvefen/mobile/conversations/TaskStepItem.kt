/*
 * Renders the step at the given lazy-list index as a row with its label hidden.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alvefen.mobile.TaskViewStep

@Composable
internal fun LazyItemScope.TaskStepItem(items: List<TaskViewStep>, index: Int) {
    // Throws if the index lies outside items.
    val step = items[index]
    TaskStepRow(step, showLabel = false)
}
