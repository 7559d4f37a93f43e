/*
 * Asks the store to discard the selection for the target's Mac, passing the prior target and
 * pending selection along.
 */
package com.alvefen.mobile.accounts

internal suspend fun AccountController.storeSelectedDiscard(accountId: String,target: RecoveryTarget,previousTarget: RecoveryTarget?,previousPending: PendingSelection?) {
        store.discardSelection(
            accountId,
            target.macId,
            previousTarget,
            previousPending
        )
    }
