/*
 * Saves a binding with its recovery target as a managed binding in the store.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.connection.Binding

internal suspend fun AccountController.storeSelectedSave(binding: Binding,target: RecoveryTarget) {
        store.saveManagedBinding(
            binding,
            target
        )
    }
