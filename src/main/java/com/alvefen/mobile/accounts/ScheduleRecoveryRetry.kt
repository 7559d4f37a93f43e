/*
 * Waits the delay, clears the retry job handle, then polls again.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.delay

internal suspend fun AccountController.scheduleRecoveryRetry(delayMs: Long) {
    delay(delayMs)
    retryJob = null
    poll()
}
