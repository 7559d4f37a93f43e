/*
 * Opens the deferred update notification only when the app may be used.
 */
package com.alvefen.mobile.navigation

import com.alvefen.mobile.AppController

internal fun openDeferredUpdate(canUseApp: Boolean, controller: AppController) {
    if (canUseApp) controller.openDeferredUpdateNotification()
}
