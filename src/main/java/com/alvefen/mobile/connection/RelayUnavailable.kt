/*
 * Exception for an unreachable relay, with an optional status.
 */
package com.alvefen.mobile.connection

internal class RelayUnavailable(
    message: String,
    val status: Int? = null,
) : Exception(message)
