/*
 * Reconnects the phone to one of the account's machines and records how that attempt is going.
 * recoverMac signs a resume proof and asks the api for a connection. It waits up to 35 seconds for
 * a candidate binding, announces it as connected and stores it as the selected target. tryRecovery
 * wraps such work: it shows CONNECTING, switches to WAITING on cancellation, and marks the backoff
 * and shows DELAYED on ordinary failures. ensureAutomatic is rechecked between steps, and
 * resetRecovery clears the shown state, the backoff and any retry job.
 */
package com.alvefen.mobile.accounts

import android.os.SystemClock
import com.alvefen.mobile.connection.Binding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class AccountController(
    private val scope: CoroutineScope,
    private val activeBinding: () -> Binding?,
    private val switchBlocked: () -> Boolean,
    private val api: AccountApi,
    private val suspendBinding: suspend () -> Unit,
    private val recoveryBackoff: RecoveryBackoff
) {
    /**
     * Only cancelled and cleared here, in resetRecovery.
     */
    private var retryJob: Job? = null
    private var session: AccountSession? = null
    /**
     * Set to the binding that was active just before suspendBinding runs.
     */
    private var suspendedBinding: Binding? = null

    private suspend fun recoverMac(
        current: AccountSession,
        phone: String,
        mac: AccountMac,
        intent: ResumeIntent
    ) {
        // candidateId is set once the server returns an id, and connected becomes true only inside
        // the connected action; together they decide whether finally discards the candidate.
        var candidateId: String? = null
        var connected = false
        try {
            val proof = signed("alvefen:resume:${mac.id}:$phone:${intent.id}")
            ensureAutomatic(current)
            val response = api.request(
                "device/connect",
                JSONObject()
                    .put("hostId", mac.id)
                    .put("phoneId", phone)
                    .put("resumeIntentId", intent.id)
                    .put("proof", proof),
                current
            )
            val id = response.getString("connectionId")
            candidateId = id
            // A timeout yields null, which becomes a DeviceActionException; because connected is
            // still false, finally then discards the candidate.
            val candidate = withTimeoutOrNull(35_000L) {
                awaitCandidate(current, phone, mac.id, id)
            } ?: throw DeviceActionException(
                "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u786e\u8ba4\u7535\u8111\u4e0a\u7684 AlveFen \u6b63\u5728\u8fd0\u884c\u540e\u91cd\u8bd5\u3002"
            )
            val binding = candidate.first
            val fresh = candidate.second
            // Rechecking inside the action means connected is only set while this session is still
            // the current one.
            connectionAction(current, "connected", mac.id, phone, id) {
                ensureAutomatic(current)
                connected = true
            }
            storeSelected(
                binding,
                fresh,
                RecoveryTarget(mac.id, mac.name, intent.id, id)
            ) {
                ensureAutomatic(current)
            }
        } finally {
            // A candidate that was never announced as connected is dropped again.
            val id = candidateId
            if (!connected && id != null) discardCandidate(current, mac.id, phone, id)
        }
    }

    private fun ensureAutomatic(current: AccountSession) {
        // Any one of three conditions aborts the run: automatic running is not allowed, the
        // session token differs from the one the run started with, or switching is blocked.
        if (!canRunAutomatically() || session?.token != current.token || switchBlocked()) {
            // Throwing a CancellationException makes tryRecovery show WAITING and rethrow, without
            // touching the backoff.
            throw CancellationException("Automatic connection recovery interrupted")
        }
    }

    private suspend fun tryRecovery(target: RecoveryTarget, block: suspend () -> Unit) {
        showRecovery(target, RecoveryPhase.CONNECTING)
        try {
            block()
        } catch (error: CancellationException) {
            showRecovery(target, RecoveryPhase.WAITING)
            throw error
        } catch (error: Exception) {
            // A 401 is rethrown without marking the backoff or showing DELAYED, so the CONNECTING
            // phase stays shown.
            if (error is AccountRequestException && error.status == 401) throw error
            recoveryBackoff.failed(SystemClock.elapsedRealtime())
            showRecovery(target, RecoveryPhase.DELAYED)
        }
    }

    private fun showRecovery(target: RecoveryTarget, phase: RecoveryPhase) {
        // Keep the original start time while the same machine is still being recovered.
        val previous = recovery?.takeIf { it.macId == target.macId }
        recovery = ConnectionRecovery(
            target.macId,
            target.macName,
            phase,
            previous?.startedAtMillis ?: System.currentTimeMillis()
        )
    }

    internal fun resetRecovery() {
        recovery = null
        recoveryBackoff.reset()
        retryJob?.cancel()
        retryJob = null
    }

    private suspend fun suspendPhysicalBinding() {
        // With no active binding, nothing is recorded and suspendBinding is not called.
        val currentBinding = activeBinding() ?: return
        suspendedBinding = currentBinding
        suspendBinding()
    }

    internal suspend fun readDevices(
        current: AccountSession,
        phone: String
    ): AccountDevices {
        // If the request or parsing throws, the devices are not set and the loaded flag is not
        // raised.
        val devices = AccountDevices.from(api.request("devices", authToken = current, phoneId = phone))
        setDevices(devices)
        setDevicesLoaded(true)
        return devices
    }
}
