/*
 * Paging waits on the channel's receive; a closed channel makes receive throw.
 */
package com.alvefen.mobile.settings

import kotlinx.coroutines.channels.Channel

// Suspends until the next "load more" request arrives.
internal suspend fun awaitLoadMore(loadMore: Channel<Unit>) {
    loadMore.receive()
}
