/*
 * Asks the controller's store to discard the rejected claim carried by the pending session, as one
 * suspend step.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.CoroutineScope

internal class RejectedClaimDiscardBlock(
    private val controller: AccountController,
    private val pending: AccountSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
		controller.store.discardRejectedClaim(pending)
    }
}
