/*
 * Lists the account states an AgentAccount can report.
 */
package com.alvefen.mobile.connection

enum class AccountState { SIGNED_IN, SIGNED_OUT, UNAVAILABLE, NOT_REQUIRED }
