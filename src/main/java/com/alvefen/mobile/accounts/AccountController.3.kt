/*
 * Runs account actions and Mac switching: link, unlink, logout and retry each run inside action,
 * while chooseMac launches one switch job that connects under the gate mutex. The job records any
 * failure, and it always clears its flags and polls when it ends; cancelSwitch can stop it only
 * before committing starts.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.connection.Binding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountController(
    private val scope: CoroutineScope,
    private val activeBinding: () -> Binding?,
    private val api: AccountApi,
) {
    private val gate = Mutex()

    private var session: AccountSession? = null
    private var recoveryPaused = false
    private var switchJob: Job? = null

    fun link(kind: LoginKind, value: String, code: String, onSuccess: () -> Unit) = action {
        val current = requireSession()
        val response = api.request("link", credentials(kind, value).put("code", code.trim()), current)
        updateAccount(current, response)
        onSuccess()
    }

    fun unlink(kind: LoginKind) = action {
        val current = requireSession()
        val response = api.request("unlink", JSONObject().put("kind", kind.apiName), current)
        updateAccount(current, response)
    }

    fun logout() = action {
        val current = requireSession()
        // logoutDevice runs on the IO dispatcher, and only the first component of its result, the
        // challenge, goes into a device operation on a copy of the session.
        withContext(Dispatchers.IO) { logoutDevice(current) }.let { (challenge, _) ->
            beginDeviceOperation(current.withOperation(DeviceOperation(challenge)))
        }
    }

    fun retryDeviceOperation() = action {
        pendingSession?.let { confirmDeviceOperation(it) }
    }

    // A pending operation without a claim is a logout.
    private val pendingLogout: Boolean
        get() = pendingSession?.operation.let { it != null && it.claim == null }

    fun chooseMac(mac: AccountMac) {
        // A tap is ignored while busy, while another switch is in flight, when the Mac is offline,
        // or when it is already the active binding's account Mac.
        if (busy || connectingMac != null || !mac.online || activeBinding()?.accountConnection?.macId == mac.id) return
        connectingMac = mac
        recoveryPaused = false
        cancelAutomaticWork()
        failedConnection = null
        switchJob = scope.launch {
            try {
                // connectMac runs while holding the gate, so it never overlaps other code holding
                // the same mutex.
                gate.withLock { connectMac(mac) }
                // The revision only advances when connectMac returns without throwing.
                successfulSwitchRevision++
            } catch (error: CancellationException) {
                // Cancellation propagates without being reported as a failure.
                throw error
            } catch (error: Exception) {
                failedConnection = ConnectionFailure(mac.id, deviceMessage(error))
            } finally {
                // The finally block runs after success, failure and cancellation alike, so a
                // cancelled switch still clears its flags and polls.
                committing = false
                canceling = false
                connectingMac = null
                poll()
            }
        }
    }

    fun cancelSwitch() {
        // Cancelling does nothing when no switch is running, once committing has begun, or when a
        // cancel is already pending.
        if (connectingMac == null || committing || canceling) return
        canceling = true
        switchJob?.cancel()
    }

}
