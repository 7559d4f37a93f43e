/*
 * Tells the controller's store to stop recovery of the given target for the current session's
 * account, as one suspend step.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.CoroutineScope

internal class RecoveryStopBlock(
    private val controller: AccountController,
    private val current: AccountSession,
    private val target: RecoveryTarget,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
		controller.store.stopRecovery(current.account.id, target)
    }
}
