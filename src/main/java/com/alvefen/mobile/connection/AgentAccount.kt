/*
 * Describes an account's state with optional email, plan and staleness.
 */
package com.alvefen.mobile.connection

data class AgentAccount(
    val state: AccountState,
    val email: String? = null,
    val plan: String? = null,
    val stale: Boolean = false,
)
