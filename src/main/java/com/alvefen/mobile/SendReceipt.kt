/*
 * Pairs a request id with a fresh CompletableDeferred by default.
 */
package com.alvefen.mobile

import kotlinx.coroutines.CompletableDeferred

internal data class SendReceipt(
    val requestId: String,
    val done: CompletableDeferred<Unit> = CompletableDeferred()
)
