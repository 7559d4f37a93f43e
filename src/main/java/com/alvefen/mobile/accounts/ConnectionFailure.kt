/*
 * Immutable value pairing a macId with a message; equality compares both fields.
 */
package com.alvefen.mobile.accounts

data class ConnectionFailure(
    val macId: String,
    val message: String,
)
