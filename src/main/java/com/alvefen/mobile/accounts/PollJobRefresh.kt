/*
 * Hands a polling step to the controller's device refresh.
 */
package com.alvefen.mobile.accounts

internal suspend fun AccountController.pollJobRefresh() {
    refreshDevices()
}
