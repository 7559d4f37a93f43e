/*
 * Hands a polling step to the controller's device refresh.
 */
package com.alvefen.mobile.accounts

private suspend fun AccountController.pollJobRefresh() {
    refreshDevices()
}
