/*
 * Holds an account session tied to a binding's origin.
 */
package com.alvefen.mobile.connection

class AccountConnection(
    val accountId: String,
    val macId: String,
    val sessionToken: String,
    val origin: String,
    val id: String?,
)
