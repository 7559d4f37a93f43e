/*
 * Polls accounts every seven seconds while started, and flags the account controller as foreground
 * for exactly that span.
 */
package com.alvefen.mobile.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.alvefen.mobile.AppController
import com.alvefen.mobile.accounts.AccountController
import kotlinx.coroutines.delay

internal suspend fun pollAccountsWhenActive(canUseApp: Boolean, controller: AppController, accounts: AccountController, lifecycle: Lifecycle) {
    // These conditions are checked once; if starting, with no account or no app access, nothing
    // polls for this call.
    if (canUseApp && !controller.starting && accounts.account != null) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            accounts.setForeground(true)
            // Foreground flag is cleared when the lifecycle leaves STARTED and this block is cancelled.
            try { while (true) { delay(7000L); accounts.poll() } } finally { accounts.setForeground(false) }
        }
    }
}
