/*
 * Lazy-list item that shows an error text and a retry button.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.alvefen.mobile.muted

@Composable
internal fun LazyItemScope.RetryItem(error: String, online: Boolean, retry: MutableIntState) {
    Text(error, color = muted, style = MaterialTheme.typography.bodySmall)
    // Each tap adds one to retry, so observers see a new value even after repeated failures. The
    // button is disabled while offline, so the count changes only when online is true.
    TextButton(
        onClick = { retry.intValue = retry.intValue + 1 },
        enabled = online,
        content = { Text("重试活动任务列表") },
    )
}
