/*
 * Keeps the account's device choice in memory: the recovery target, a pending selection and a
 * suspended binding. Each change is first written to BindingStore on the IO dispatcher, and the
 * matching field is set only after that write returns. Selecting a device persists it, then calls
 * the caller's beforeApply check again. If that check passes, pending and suspended state is
 * cleared and the binding goes to useBinding. Removing a managed binding also drops the live
 * connection when that binding uses the same Mac.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import com.alvefen.mobile.connection.RelayUnavailable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class AccountController(
    internal val store: BindingStore,
    private val scope: CoroutineScope,
    internal val activeBinding: () -> Binding?,
    private val useBinding: suspend (Binding?, Snapshot?) -> Unit,
) {
    private var pendingSelection: PendingSelection? = null

    /**
     * Exception types that already carry a user-facing message pass it through, with null becoming
     * empty; I/O failures and everything else get fixed texts.
     */
    private fun deviceMessage(e: Exception): String = when (e) {
        is DeviceActionException, is AccountRequestException, is RelayUnavailable ->
            e.message.orEmpty()
        is IOException -> "无法连接设备，请检查网络后重试。"
        else -> "无法连接这台电脑，请稍后重试。"
    }

    internal var recoveryTarget: RecoveryTarget? = null

    private suspend fun storeSelected(
        binding: Binding,
        fresh: Snapshot,
        target: RecoveryTarget,
        beforeApply: () -> Unit,
    ) {
        beforeApply()
        // NonCancellable makes the save, the rollback and the switch run to the end once they
        // start.
        withContext(NonCancellable) {
            // Captured before saving so that a rollback restores exactly the earlier target and
            // pending selection.
            val previousTarget = recoveryTarget
            val previousSelection = pendingSelection
            // Fails before anything is written if the binding has no account connection.
            val accountId = requireNotNull(binding.accountConnection).accountId
            var stored = true
            try {
                withContext(Dispatchers.IO) { store.saveSelection(binding, target) }
            } catch (_: IllegalStateException) {
                // The selection could not be persisted; the connection still goes ahead.
                setError("设备连接已建立。重启后可能需要重新选择电脑。")
                // With stored false, a later cancellation skips the rollback because nothing was
                // written.
                stored = false
            }
            try {
                beforeApply()
            } catch (cancelled: CancellationException) {
                // Roll the stored selection back to what it was before.
                if (stored) {
                    withContext(Dispatchers.IO) {
                        store.restoreSelection(accountId, target, previousTarget, previousSelection)
                    }
                }
                // Rethrown after the rollback, so the in-memory fields keep their old values.
                throw cancelled
            }
            recoveryTarget = target
            pendingSelection = null
            suspendedBinding = null
            resetRecovery()
            setPreviousMac(null)
            useBinding(binding, fresh)
        }
    }

    internal var suspendedBinding: Binding? = null

    internal suspend fun saveRecoveryTarget(
        current: AccountSession,
        target: RecoveryTarget,
    ) {
        // An equal target skips the store write.
        if (recoveryTarget == target) return
        withContext(Dispatchers.IO) {
            store.saveRecoveryTarget(current.account.id, target)
        }
        recoveryTarget = target
    }

    internal suspend fun savePendingSelection(
        current: AccountSession,
        selection: PendingSelection,
    ) {
        withContext(Dispatchers.IO) {
            store.savePendingSelection(current.account.id, selection)
        }
        pendingSelection = selection
    }

    internal suspend fun releaseLocal(
        current: AccountSession,
        macId: String,
    ) {
        withContext(Dispatchers.IO) {
            store.removeManagedBinding(current.account.id, macId)
        }
        // Checks the active binding, or the suspended one when none is active; a binding with no
        // account connection never matches.
        val affectsLive = (activeBinding() ?: suspendedBinding)?.accountConnection?.macId == macId
        if (!affectsLive) return
        suspendedBinding = null
        useBinding(null, null)
    }

}
