/*
 * Reads the current account's stored phone from the controller's store and returns it paired with
 * a flag.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.CoroutineScope

internal class AccountPhoneBlock(
    private val controller: AccountController,
    private val current: AccountSession,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<String, Boolean> =
		controller.store.accountPhone(current.account.id)
    }
