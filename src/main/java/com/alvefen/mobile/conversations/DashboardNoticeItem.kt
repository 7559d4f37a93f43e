/*
 * Renders the dashboard's error notice as a lazy-list item, routing its dismissal to the
 * controller's dismissError.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alvefen.mobile.AppController
import com.alvefen.mobile.Notice

@Composable
internal fun LazyItemScope.DashboardNoticeItem(
    message: String,
    controller: AppController,
) {
    Notice(message = message, onDismiss = controller::dismissError)
}
