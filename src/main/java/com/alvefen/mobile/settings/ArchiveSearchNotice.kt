/*
 * Shows an archive error notice in a lazy list, and dismissing it asks the controller to clear the
 * archive error.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alvefen.mobile.AppController
import com.alvefen.mobile.Notice

@Composable
internal fun LazyItemScope.ArchiveSearchNotice(message: String, controller: AppController) {
    // remember keyed on controller keeps the same onDismiss instance across recompositions until a
    // different controller arrives.
    Notice(
        message = message,
        onDismiss = remember(controller) { controller::dismissArchiveError },
    )
}
