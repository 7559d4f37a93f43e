/*
 * Fetches a byte array once and caches it; the mutex makes concurrent readers wait on one fetch.
 */
package com.alvefen.mobile

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class TaskFrameBuffer {
  private val lock = Mutex()
  private var bytes: ByteArray? = null

  suspend fun read(fetch: suspend () -> ByteArray): ByteArray = lock.withLock {
    bytes?.let { return@withLock it }
    // A throwing fetch leaves the cache empty, so the next read fetches again.
    val fetched = fetch()
    // Don't cache a result fetched by a cancelled caller.
    coroutineContext.ensureActive()
    bytes = fetched
    fetched
  }
}
