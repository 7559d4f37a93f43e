/*
 * Coordinates account-level work for the phone: disconnecting from the current Mac, revoking
 * sessions, polling the directory and retrying recovery after a backoff. All state lives in
 * private fields shared by actions and by coroutines launched on the injected scope. poll keeps at
 * most one directory job alive. When that job ends, its finally block either polls again, if a
 * poll was requested while the job was being cancelled, or schedules a recovery retry. Automatic
 * work runs only while canRunAutomatically holds, and cancelAutomaticWork moves a CONNECTING
 * recovery back to WAITING.
 */
package com.alvefen.mobile.accounts

import android.os.SystemClock
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountController internal constructor(
    private val scope: CoroutineScope,
    private val activeBinding: () -> Binding?,
    private val useBinding: suspend (Binding?, Snapshot?) -> Unit,
    private val switchBlocked: () -> Boolean,
    private val recoveryBackoff: RecoveryBackoff,
) {
    private var session: AccountSession? = null
    private var directoryJob: Job? = null
    private var recoveryTarget: RecoveryTarget? = null
    private var suspendedBinding: Binding? = null
    private var retryJob: Job? = null
    private var pendingSelection: PendingSelection? = null
    private var pollAfterCancellation = false
    private var recoveryPaused = false

    private var foreground = false

    fun disconnect() = action {
        val current = requireSession()
        val activeConnection = activeBinding()?.accountConnection
        val suspendedConnection = suspendedBinding?.accountConnection
        // The Mac id comes from the active connection first, then the current recovery, then the
        // suspended binding. If none of these yields an id, the action returns without changing
        // anything.
        val recoveredMacId = activeConnection?.macId ?: recovery?.macId ?: suspendedConnection?.macId
            ?: return@action
        // A suspended connection is used only when it belongs to the same Mac being disconnected.
        val disconnectedConnection = activeConnection
            ?: suspendedConnection?.takeIf { it.macId == recoveredMacId }
        // This check runs before any field is written, so a blocked disconnect leaves the recovery
        // state as it was.
        if (switchBlocked()) throw DeviceActionException("请等待上传或发送完成后再断开。")
        val mac = devices.macs.firstOrNull { it.id == recoveredMacId }
        val previous = recoveryTarget?.takeIf { it.macId == recoveredMacId }
        val phone = phoneId
        val connection = if (phone != null && mac != null) mac.activeConnectionFor(phone) else null
        // Only rebuild a target from the phone's live connection when it is the one being disconnected.
        val fallback = if (mac != null && phone != null && connection != null &&
            (disconnectedConnection == null || disconnectedConnection.id == connection.id)
        ) targetFor(devices, mac, phone, connection.id) else null
        // Each field prefers the disconnected connection or the previous target and falls back to
        // the rebuilt target. For example, with no previous target and no disconnected connection,
        // intentId and connectionId both come from fallback.
        val recoveredTarget = RecoveryTarget(
            macId = recoveredMacId,
            macName = mac?.name ?: previous?.macName ?: recovery?.macName.orEmpty(),
            intentId = previous?.intentId ?: fallback?.intentId,
            connectionId = disconnectedConnection?.id ?: previous?.connectionId ?: fallback?.connectionId,
            returnToDevices = true,
            allowRevokedCompletion = true,
        )
        // This is stored before the IO call, so the field already holds this target while the
        // session is being disconnected.
        recoveryTarget = recoveredTarget
        withContext(Dispatchers.IO) { disconnectSession(session = current, target = recoveredTarget) }
        pendingSelection = null
        resetRecovery()
        suspendedBinding = null
        setPreviousMac(mac)
        // The binding is cleared only after the pending selection, the recovery and the suspended
        // binding have been reset.
        useBinding(null, null)
        finishDisconnect(current, register(current))
    }

    fun revoke(kind: String, id: String) = action { revokeSession(kind, id, this) }

    fun poll() {
        if (!canRunAutomatically()) return
        val running = directoryJob
        if (running != null) {
            // Poll again once the cancelled job has finished.
            if (running.isCancelled) pollAfterCancellation = true
            return
        }
        // The job starts lazily so directoryJob is assigned before the body runs and before its
        // finally block can clear the field.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // The poll is shown to the user only on the first load, and only while there is no
                // error.
                exclusive(visible = !devicesLoaded && error == null, pollJob(this@AccountController))
            } finally {
                directoryJob = null
                if (pollAfterCancellation) {
                    pollAfterCancellation = false
                    poll()
                } else {
                    scheduleRecoveryRetry()
                }
            }
        }
        directoryJob = job
        job.start()
    }

    /**
     * Every condition must hold at once, so foreground work, account switching, a busy state, a
     * connecting Mac or a pause each block polling and retries.
     */
    private fun canRunAutomatically(): Boolean =
        foreground && session != null && pendingSession == null && !switchingAccount &&
            !busy && connectingMac == null && !recoveryPaused

    private fun cancelAutomaticWork() {
        pollAfterCancellation = false
        directoryJob?.cancel()
        retryJob?.cancel()
        retryJob = null
        recovery?.takeIf { it.phase == RecoveryPhase.CONNECTING }
            ?.let { setRecovery(it.copy(phase = RecoveryPhase.WAITING)) }
    }

    private fun scheduleRecoveryRetry() {
        if (!canRunAutomatically()) return
        // This is the remaining time until the backoff's next attempt. For example, with
        // nextAttemptAt at 5000 and the clock at 3200, the retry waits 1800 ms. Without a DELAYED
        // recovery, the method returns.
        val delayUntil = recovery?.takeIf { it.phase == RecoveryPhase.DELAYED }
            ?.let { recoveryBackoff.nextAttemptAt - SystemClock.elapsedRealtime() } ?: return
        // No retry is scheduled if the due time has already passed or if a retry job is still
        // active.
        if (delayUntil <= 0 || retryJob?.isActive == true) return
        retryJob = scope.launch {
            recoveryRetry(delayUntil, this@AccountController)
        }
    }

}
