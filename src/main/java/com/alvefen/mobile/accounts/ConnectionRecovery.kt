/*
 * Immutable value of macId, macName, phase and start time in milliseconds.
 */
package com.alvefen.mobile.accounts

data class ConnectionRecovery(
    val macId: String,
    val macName: String,
    val phase: RecoveryPhase,
    val startedAtMillis: Long,
)
