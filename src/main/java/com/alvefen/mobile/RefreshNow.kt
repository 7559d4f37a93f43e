/*
 * Runs pending refreshes one at a time under the gate while requests keep coming and the binding
 * stays current.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.sync.withLock

internal suspend fun refreshNow(currentBinding: Binding, controller: AppController) {
    while (currentBinding == controller.binding && controller.refreshRequested) {
        controller.refreshGate.withLock {
            // The binding may change while waiting for the lock, so stop rather than refresh a
            // stale one.
            if (currentBinding != controller.binding) return
            controller.refreshRequested = false
            controller.refreshLocked(currentBinding)
        }
    }
}
