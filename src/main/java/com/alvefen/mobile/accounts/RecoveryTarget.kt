package com.alvefen.mobile.accounts

// The mac that recovery is aiming at, with the optional intent and connection
// it is carried forward with.
data class RecoveryTarget(
    val macId: String,
    val macName: String,
    val intentId: String? = null,
    val connectionId: String? = null,
    val stopped: Boolean = false,
    val disconnectPending: Boolean = false
)
