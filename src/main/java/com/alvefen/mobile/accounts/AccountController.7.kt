/*
 * Reloads the signed-in account with its phones and Macs, then chooses one outcome: drop the
 * session, restore a remote connection, keep the local one, or show, delay, attempt or abandon
 * recovery toward a target Mac. refreshDevices reads state held on the controller: session,
 * validated, suspendedBinding, pendingSelection and recoveryTarget. It calls canRunAutomatically
 * again after awaited steps, so a change during those calls ends the run. A pending selection is
 * settled before the stopped check, and a matching remote connection wins over local recovery.
 */
package com.alvefen.mobile.accounts

import android.os.SystemClock
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 7 of the AccountController class: the refresh routine that reloads the
// signed-in account and its devices, then restores, releases or retries a connection recovery.
// Members used here but declared elsewhere in the class:
//   private fun setError(s: String)
//   private fun setPreviousMac(mac: AccountMac?)
//   fun getPreviousMac(): AccountMac?
//   fun getRecovery(): ConnectionRecovery?
//   private fun canRunAutomatically(): Boolean
//   private suspend fun restoreCommitted(current: AccountSession, phone: String, mac: AccountMac?, remote: DeviceConnection?)
//   private fun showRecovery(target: RecoveryTarget, phase: RecoveryPhase)
//   fun resetRecovery()
//   private suspend fun suspendPhysicalBinding()
//   suspend fun saveRecoveryTarget(current: AccountSession, target: RecoveryTarget)
//   suspend fun releaseLocal(current: AccountSession, macId: String)
//   by name only: clearSession, finishDisconnect, getAccount, readDevices, recoverMac, register, savePendingSelection, tryRecovery, updateAccount
class AccountController(
    private val scope: CoroutineScope,
    private val api: AccountApi,
    private val recoveryBackoff: RecoveryBackoff,
    private val store: BindingStore,
    private val activeBinding: () -> Binding?,
    private val switchBlocked: () -> Boolean,
) {
    private var session: AccountSession? = null

    /**
     * Set after the first successful "me" request. Until then, each refresh first updates the
     * account from the server.
     */
    private var validated = false
    /**
     * Used when activeBinding returns null, so a binding set aside here still supplies the local
     * connection.
     */
    private var suspendedBinding: Binding? = null
    private var pendingSelection: PendingSelection? = null

    private var recoveryTarget: RecoveryTarget? = null

    suspend fun refreshDevices() {
        // With no session, nothing is refreshed and no request is sent.
        var current = session ?: return
        if (!validated) {
            current = updateAccount(current, api.request(method = "me", token = current))
            validated = true
        }
        val phone = register(current)
        val state = readDevices(current, phone)
        if (!canRunAutomatically()) return
        // If the registered phone id is missing from the account's phone list, the account's
        // managed bindings are removed on the IO dispatcher. The session is then cleared and an
        // error is set.
        if (!state.phones.any { it.id == phone }) {
            withContext(Dispatchers.IO) { store.removeManagedBindings(current.account.id) }
            clearSession()
            setError("此手机已从账户移除，请重新登录。")
            return
        }
        finishDisconnect(current, phone)
        if (!canRunAutomatically()) return
        // The previous Mac is kept only if its id is still in the fresh Mac list. It becomes that
        // fresh record, or null.
        setPreviousMac(getPreviousMac()?.let { candidate -> state.macs.firstOrNull { it.id == candidate.id } })
        val binding = activeBinding() ?: suspendedBinding
        val activeLocal = binding?.accountConnection
        // Server record for the Mac named by the local connection. It is null when there is no
        // local connection or that Mac is gone.
        val authoritative = state.macs.firstOrNull { it.id == activeLocal?.macId }
        // A remote connection only counts when exactly one Mac holds one for this phone
        val remote = state.macs.filter { mac -> mac.activeConnectionFor(phone)?.envelope != null }.singleOrNull()
        // If two Macs each report an envelope, singleOrNull gives null and both remote restores
        // below are skipped.
        val remoteConnection = remote?.activeConnectionFor(phone)
        val pending = pendingSelection
        if (pending != null) {
            // A pending selection that matches the single remote Mac and connection is treated as
            // committed and restored at once.
            if (remote?.id == pending.macId && remoteConnection?.id == pending.connectionId) {
                restoreCommitted(current, phone, remote, remoteConnection)
                return
            }
            val committed = state.macs.any { mac ->
                mac.id == pending.macId && mac.connection?.id == pending.connectionId
            }
            // When no Mac holds the pending connection, any target derived from it is saved and
            // the selection is cleared. A committed selection that is not remote is kept for a
            // later refresh.
            if (!committed) {
                committedTarget(state, pending)?.let { target ->
                    saveRecoveryTarget(current, target)
                }
                savePendingSelection(current, null)
            }
        }
        // A stopped target never recovers; only the local connection's Mac is released.
        if (recoveryTarget?.stopped == true) {
            binding?.accountConnection?.macId?.let { releaseLocal(current, it) }
            return
        }
        val activeConnectionId = activeLocal?.id
        // Requires a live, unsuspended binding whose connection id the server still lists for this
        // phone. The target is then refreshed and recovery is reset.
        if (activeBinding() != null && authoritative != null && activeConnectionId != null) {
            val activeConnection = authoritative.activeConnectionFor(phone)
            if (activeConnection?.id == activeConnectionId) {
                val currentTarget = targetFor(state, authoritative, phone, activeConnectionId)
                saveRecoveryTarget(current, currentTarget)
                resetRecovery()
                return
            }
        }
        val resume = state.resumeIntent
        val activeSelection = activeLocal?.let { connection ->
            RecoveryTarget(
                macId = connection.macId,
                name = authoritative?.name.orEmpty(),
                intentId = resume?.takeIf { it.macId == connection.macId }?.id,
                connectionId = connection.id
            )
        }
        val target = recoveryTarget ?: activeSelection
        val targetRecord = state.macs.firstOrNull { it.id == target?.macId }
        // Example: with target.intentId null, resume on the target Mac and recoverySupported true,
        // the result is true. An intentId that differs from resume.id gives false.
        val intentSatisfied = targetRecord?.recoverySupported == true &&
            resume != null && target != null &&
            resume.macId == target.macId &&
            (target.intentId == null || target.intentId == resume.id)
        // Restores when there is no target, or when the remote Mac is the target and the target
        // has no intent or its intent is satisfied.
        if (remote != null && remoteConnection != null && (target == null || (remote.id == target.macId && (target.intentId == null || intentSatisfied)))) {
            restoreCommitted(current, phone, remote, remoteConnection)
            return
        }
        if (target == null) return
        // A Mac with a controller is shown as taken over, and the physical binding is suspended
        // instead of recovering.
        if (targetRecord?.controller != null) {
            setPreviousMac(targetRecord)
            showRecovery(target.copy(name = targetRecord.name), RecoveryPhase.TAKEN_OVER)
            suspendPhysicalBinding()
            return
        }

        if (intentSatisfied) {
            val resolved = target.copy(name = targetRecord.name, intentId = resume.id)
            saveRecoveryTarget(current, resolved)
            // WAITING is shown only when the current recovery is for another Mac, so an existing
            // phase for this Mac stays until the checks below.
            if (getRecovery()?.macId != resolved.macId) {
                showRecovery(resolved, RecoveryPhase.WAITING)
            }
            suspendPhysicalBinding()
            if (!canRunAutomatically()) return
            // elapsedRealtime is unaffected by wall-clock changes, so the backoff window cannot be
            // skipped by changing the clock.
            if (!recoveryBackoff.due(SystemClock.elapsedRealtime())) {
                showRecovery(resolved, RecoveryPhase.DELAYED)
                return
            }
            // With no recovery path for this phone, or a blocked switch, the target keeps waiting
            // for a later refresh.
            if (state.recoveryMac(resolved, phone) == null || switchBlocked()) {
                showRecovery(resolved, RecoveryPhase.WAITING)
                return
            }
            tryRecovery(resolved) { recoverMac(current, phone, targetRecord, resume) }
            return
        } else {
            // Keep a known Mac that has already been taken over as it is
            if (getRecovery()?.phase == RecoveryPhase.TAKEN_OVER && getRecovery()?.macId == target.macId && targetRecord != null) return
            // The target cannot be recovered: recovery is reset, and the local connection is
            // released only if it points at the target Mac.
            setPreviousMac(targetRecord)
            resetRecovery()
            if (binding?.accountConnection?.macId == target.macId) {
                releaseLocal(current, target.macId)
            }
            return
        }
    }
}
