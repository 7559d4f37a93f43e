/*
 * Persists the next account session through the controller's store, as one suspend step with no
 * result.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.CoroutineScope

internal class SessionSaveBlock(
    private val controller: AccountController,
    private val next: AccountSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
		controller.store.saveSession(next)
    }
}
