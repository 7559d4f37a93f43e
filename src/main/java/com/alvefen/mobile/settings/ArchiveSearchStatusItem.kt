/*
 * Draws the single footer row under archive search results, choosing one state from mutable
 * holders owned by the caller. Branches are tried in priority order: an error hides everything
 * else, then an in-flight load, then the offer to load more, then the empty message. When none
 * applies, nothing is drawn. Its buttons write back into those same holders: retry bumps a
 * counter, and load-more flips flags and signals the channel, for whatever code reads them to
 * react.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.alvefen.mobile.ArchiveQuery
import com.alvefen.mobile.ArchivedSession
import com.alvefen.mobile.LoadingHint
import com.alvefen.mobile.Notice

import kotlinx.coroutines.channels.Channel

@Composable
// Footer of the result list: error with retry, loading hint, "load more" button or empty state.
internal fun LazyItemScope.ArchiveSearchStatusItem(
    loadingMessage: String,
    sessions: SnapshotStateList<ArchivedSession>,
    query: ArchiveQuery,
    error: MutableState<String?>,
    retry: MutableIntState,
    loading: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    loadMore: Channel<Unit>,
    incomplete: MutableState<Boolean>,
) {
    when {
        error.value != null -> Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // error.value is read again here; orEmpty only turns the nullable read into a String.
            Notice(error.value.orEmpty())
            // Each tap gives a new counter value, for example 0 to 1, so readers of retry see a
            // change even when the error text stays the same.
            TextButton(onClick = { retry.intValue++ }) { Text("重试") }
        }
        loading.value -> LoadingHint(loadingMessage, Modifier.fillMaxWidth())
        canLoadMore.value -> Box(Modifier.fillMaxWidth(), Alignment.Center) {
            // Flags are set before sending so the footer switches to the loading hint at once and
            // the button disappears before a second tap. trySend never suspends, which suits a
            // non-suspending click handler.
            TextButton(
                onClick = {
                    loading.value = true
                    canLoadMore.value = false
                    loadMore.trySend(Unit)
                },
            ) { Text("加载更多") }
        }
        // Reached only when there is no error, no load in progress and no further page offered.
        sessions.isEmpty() -> ArchiveEmpty(
            when {
                // incomplete is checked before criteria, so with a filter set and incomplete true
                // the first message is still chosen.
                incomplete.value -> "暂无可显示的归档会话"
                query.hasCriteria -> "没有符合条件的归档会话"
                else -> "暂无已归档会话"
            },
        )
    }
}
