/*
 * Asks the controller's store to confirm the device operation for the pending session, as one
 * suspend step.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.CoroutineScope

internal class DeviceConfirmBlock(
    private val controller: AccountController,
    private val pending: AccountSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
		controller.store.confirmDeviceOperation(pending)
    }
}
