/*
 * Lazy-list item that draws a single step row, passing true as the second argument.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alvefen.mobile.TaskViewStep

@Composable
internal fun LazyItemScope.ActiveStepItem(active: TaskViewStep) {
    TaskStepRow(active, true)
}
