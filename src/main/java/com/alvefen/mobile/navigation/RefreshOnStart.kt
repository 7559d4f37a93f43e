/*
 * Keeps the controller fresh by calling refresh every 3.5 seconds while the screen is at least
 * STARTED.
 */
package com.alvefen.mobile.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.alvefen.mobile.AppController
import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.delay

internal suspend fun refreshOnStart(binding: Binding?, canUseApp: Boolean, lifecycle: Lifecycle, controller: AppController) {
    // Without a binding or app access this returns at once; otherwise repeatOnLifecycle suspends
    // until the lifecycle is destroyed.
    if (binding != null && canUseApp) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        controller.refresh()
        while (true) { delay(3500L); controller.refresh() }
    }
}
