/*
 * Counts consecutive recovery failures and sets the time when the next attempt is due; reset()
 * makes it due at once.
 */
package com.alvefen.mobile.accounts

// Recovery delays: 7 seconds, then 14, then 30 seconds for every later failure.
class RecoveryBackoff {
    private var failures = 0
    var nextAttemptAt = 0L
        private set

    fun due(now: Long) = now >= nextAttemptAt

    fun failed(now: Long) {
        val delay = when (failures) {
            0 -> 7_000L
            1 -> 14_000L
            else -> 30_000L
        }
        // Capped at 2, so the third failure and every later one wait 30 seconds.
        if (failures < 2) failures += 1
        nextAttemptAt = now + delay
    }

    fun reset() {
        failures = 0
        nextAttemptAt = 0L
    }
}
