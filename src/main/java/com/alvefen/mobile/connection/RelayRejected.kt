/*
 * Exception for a request the relay refused, with an optional error code.
 */
package com.alvefen.mobile.connection

internal class RelayRejected(
    message: String,
    /** Whether the relay could possibly have received the request before failing. */
    val deliveryUnknown: Boolean = false,
    val errorCode: String? = null,
) : Exception(message)
