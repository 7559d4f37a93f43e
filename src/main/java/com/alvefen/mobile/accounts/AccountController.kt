/*
 * Keeps the signed-in account, its devices and connection-recovery status in Compose state so the
 * UI recomposes when they change. restore loads the saved session and any pending device operation
 * from BindingStore on the IO dispatcher and drops whatever belongs to an origin other than
 * api.origin. Later foreground, transport-loss and pause signals either call poll or cancel
 * automatic work. Every write to session also goes to subscription through its setter.
 */
package com.alvefen.mobile.accounts

import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayUnavailable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

// AccountController, first its observable state, the restore flow and the entry points for
// foreground changes, manual recovery pauses and account switching, then the parts below.
class AccountController(
    internal val store: BindingStore,
    private val scope: CoroutineScope,
    internal val activeBinding: () -> Binding?,
    private val useBinding: suspend (Binding?, Snapshot?) -> Unit,
    internal val switchBlocked: () -> Boolean,
    internal val api: AccountApi = AccountApi(),
    private val suspendBinding: suspend () -> Unit = {},
) {
    private var directoryJob: Job? = null
    private var foreground = false
    private var pendingSelection: PendingSelection? = null
    private var pollAfterCancellation = false
    private var recoveryPaused = false
    internal var recoveryTarget: RecoveryTarget? = null
    /**
     * Token under which phoneId was last confirmed; a different token forces the store to be
     * checked again.
     */
    private var registeredToken: String? = null
    internal var retryJob: Job? = null
    /**
     * Used when activeBinding returns null, so a binding set aside here still supplies the local
     * connection.
     * Set to the binding that was active just before suspendBinding runs.
     */
    internal var suspendedBinding: Binding? = null
    private var switchJob: Job? = null
    /**
     * Set after the first successful "me" request. Until then, each refresh first updates the
     * account from the server.
     */
    private var validated = false

    // Any assignment, null included, reselects the subscription, so session must always be set
    // through this property and never through its backing field.
    private var session: AccountSession? = null
        set(value) {
            field = value
            subscription.select(value)
        }
    var account by mutableStateOf<AlveFenAccount?>(null)
        private set
    var devices by mutableStateOf(AccountDevices())
        private set
    var devicesLoaded by mutableStateOf(false)
        private set
    var phoneId by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var connectingMac by mutableStateOf<AccountMac?>(null)
        private set
    var successfulSwitchRevision by mutableIntStateOf(0)
        private set
    var failedConnection by mutableStateOf<ConnectionFailure?>(null)
        private set
    var previousMac by mutableStateOf<AccountMac?>(null)
        private set
    var recovery by mutableStateOf<ConnectionRecovery?>(null)
        private set
    var committing by mutableStateOf(false)
        private set
    var canceling by mutableStateOf(false)
        private set

    val origin: String
        get() = api.origin

    // The lambda reads session on each call, so the subscription sees later reassignments rather
    // than the value at construction.
    val subscription = AccountSubscription(api) { session }

    var pendingSession by mutableStateOf<AccountSession?>(null)
        private set
    var operationNeedsSignIn by mutableStateOf(false)
        private set

    // True only while an operation is waiting on sign-in and that operation is a logout.
    val verifyingLogoutAccount: Boolean
        get() = operationNeedsSignIn && pendingLogout

    var switchingAccount by mutableStateOf(false)
        private set
    // True until restore has read the saved session and its recovery state.
    var loading by mutableStateOf(true)
        private set

    private val gate = Mutex()
    private val recoveryBackoff = RecoveryBackoff()

    // The restored pair holds the session first and the pending operation second. For example, a
    // saved session from another origin becomes null, which leaves account null too.
    suspend fun restore() {
        val restored = withContext(Dispatchers.IO) { store.restoreAccount() }
        session = restored.first?.takeIf { it.origin == api.origin }
        account = session?.account
        // Recovery state loads only when the restored session has an account id. Otherwise
        // recoveryTarget and pendingSelection keep their current values.
        session?.account?.id?.let { id ->
            val state = withContext(Dispatchers.IO) { store.recoveryState(id) }
            recoveryTarget = state.first
            pendingSelection = state.second
        }
        loading = false
        val operation = restored.second?.takeIf { it.origin == api.origin } ?: return
        pendingSession = operation
        // Throws if the stored pending session carries no operation.
        val deviceOperation = requireNotNull(operation.operation)
        // An operation with a claim is only recorded here and never confirmed during restore. It
        // marks an account switch only when an account is already signed in.
        switchingAccount = account != null && deviceOperation.claim != null
        if (deviceOperation.claim != null) return
        execute(visible = true) { confirmDeviceOperation(operation) }
    }

    fun setForeground(value: Boolean) {
        // Repeated notifications with the same value are ignored, so lifecycle callbacks never
        // poll or cancel twice.
        if (foreground == value) return
        foreground = value
        if (value) poll() else cancelAutomaticWork()
    }

    fun noteTransportLost(binding: Binding) {
        // Uses reference equality, so only a loss on the binding that is active right now, and
        // only one with an account connection, starts a poll.
        if (activeBinding() === binding && binding.accountConnection != null) poll()
    }

    fun pauseRecoveryForManualSelection(paused: Boolean) {
        // Only a real change takes effect. Ending the pause polls at once rather than waiting for
        // the next trigger.
        if (recoveryPaused == paused) return
        recoveryPaused = paused
        if (paused) cancelAutomaticWork() else poll()
    }

    fun clearError() { error = null }
    fun switchAccount() = action {
        // The check runs before the flag is set, so a blocked switch throws and leaves
        // switchingAccount unchanged.
        if (switchBlocked()) throw DeviceActionException("请等待上传或发送完成后再切换账号。")
        switchingAccount = true
    }

/*
 * Drives sign-in by code or password, password recovery and change, and cancelling a pending
 * account switch. Each entry point runs inside action, sends one request through api, and passes
 * the JSON reply to acceptSession or updateAccount. Success callbacks run only after those calls
 * return without throwing.
 */
// The account controller's sign-in, verification, password recovery and change flows,
// and the cancellation of a pending account switch.

    fun cancelAccountSwitch() = action {
        // With no pending session, only the switching flag is cleared and the action ends early.
        val candidate = pendingSession ?: run { switchingAccount = false; return@action }
        // check(false) throws unless sign-in is required and the candidate holds a claim.
        if (!operationNeedsSignIn || candidate.operation?.claim == null) check(false)
        withContext(Dispatchers.IO) { RejectedClaimDiscardBlock(this@AccountController, candidate)(this) }
        // Reached only if the discard returns; a throw leaves this state unchanged.
        pendingSession = null; operationNeedsSignIn = false; switchingAccount = false
    }

    fun sendCode(kind: LoginKind, value: String, purpose: String, onRetryAfter: (Int) -> Unit = {}, onSuccess: () -> Unit) = action {
        // Only a "link" purpose sends the current session. On status 429 a non-null retry delay
        // goes to onRetryAfter, and the error is rethrown, so onSuccess is skipped.
        try { api.request("code", credentials(kind, value).put("purpose", purpose), if (purpose == "link") session else null) }
        catch (error: AccountRequestException) { if (error.status == 429) error.retryAfterSeconds?.let(onRetryAfter); throw error }
        onSuccess()
    }

    fun verify(kind: LoginKind, value: String, code: String, onSuccess: () -> Unit = {}) = action {
        // While a logout is pending, existingOnly is added to the trimmed code request.
        acceptSession(api.request("verify", credentials(kind, value).put("code", code.trim()).also { if (pendingLogout) it.put("existingOnly", true) }))
        onSuccess()
    }

    fun passwordLogin(kind: LoginKind, value: String, password: String, onSuccess: () -> Unit = {}) = action {
        acceptSession(api.request("password/login", credentials(kind, value).put("password", password)))
        onSuccess()
    }

    fun recoverPassword(kind: LoginKind, value: String, code: String, password: String) = action {
        // Refused before any request while a logout is pending.
        if (pendingLogout) throw DeviceActionException("请使用原账号的密码或验证码完成解绑。")
        acceptSession(api.request("password/reset", credentials(kind, value).put("code", code.trim()).put("password", password)))
    }

    fun changePassword(currentPassword: String?, password: String, onSuccess: () -> Unit) = action {
        val current = requireSession()
        // With org.json, a null currentPassword leaves that key out of the body.
        updateAccount(current, api.request("password", JSONObject().put("currentPassword", currentPassword).put("password", password), current))
        onSuccess()
    }

/*
 * Runs account actions and Mac switching: link, unlink, logout and retry each run inside action,
 * while chooseMac launches one switch job that connects under the gate mutex. The job records any
 * failure, and it always clears its flags and polls when it ends; cancelSwitch can stop it only
 * before committing starts.
 */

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
        // The account's phone id is read from the store on the IO dispatcher, and only that first
        // component of the pair goes into a logout operation on a copy of the session.
        withContext(Dispatchers.IO) { AccountPhoneBlock(this@AccountController, current)(this) }.let { (id, _) ->
            beginDeviceOperation(current.withOperation(DeviceOperation(id)))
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


/*
 * Coordinates account-level work for the phone: disconnecting from the current Mac, revoking
 * sessions, polling the directory and retrying recovery after a backoff. All state lives in
 * private fields shared by actions and by coroutines launched on the injected scope. poll keeps at
 * most one directory job alive. When that job ends, its finally block either polls again, if a
 * poll was requested while the job was being cancelled, or schedules a recovery retry. Automatic
 * work runs only while canRunAutomatically holds, and cancelAutomaticWork moves a CONNECTING
 * recovery back to WAITING.
 */

    fun disconnect() = action {
        val current = requireSession()
        val activeConnection = activeBinding()?.accountConnection
        val suspendedConnection = suspendedBinding?.accountConnection
        // The Mac id comes from the active connection first, then the current recovery, then the
        // suspended binding. If none of these yields an id, the action returns without changing
        // anything.
        val disconnectedMacId = activeConnection?.macId ?: recovery?.macId ?: suspendedConnection?.macId
            ?: return@action
        // A suspended connection is used only when it belongs to the same Mac being disconnected.
        val disconnectedConnection = activeConnection
            ?: suspendedConnection?.takeIf { it.macId == disconnectedMacId }
        // This check runs before any field is written, so a blocked disconnect leaves the recovery
        // state as it was.
        if (switchBlocked()) throw DeviceActionException("请等待上传或发送完成后再断开。")
        val mac = devices.macs.firstOrNull { it.id == disconnectedMacId }
        val previous = recoveryTarget?.takeIf { it.macId == disconnectedMacId }
        val phone = phoneId
        val connection = if (phone != null && mac != null) mac.activeConnectionFor(phone) else null
        // Only rebuild a target from the phone's live connection when it is the one being disconnected.
        val fallback = if (mac != null && phone != null && connection != null &&
            (disconnectedConnection == null || disconnectedConnection.id == connection.id)
        ) devices.targetFor(mac, phone, connection.id) else null
        // Each field prefers the disconnected connection or the previous target and falls back to
        // the rebuilt target. For example, with no previous target and no disconnected connection,
        // intentId and connectionId both come from fallback.
        val stoppedTarget = RecoveryTarget(
            macId = disconnectedMacId,
            macName = mac?.name ?: previous?.macName ?: recovery?.macName.orEmpty(),
            intentId = previous?.intentId ?: fallback?.intentId,
            connectionId = disconnectedConnection?.id ?: previous?.connectionId ?: fallback?.connectionId,
            stopped = true,
            disconnectPending = true,
        )
        // This is stored before the IO call, so the field already holds this target while the
        // session is being disconnected.
        recoveryTarget = stoppedTarget
        withContext(Dispatchers.IO) { RecoveryStopBlock(this@AccountController, current, stoppedTarget)(this) }
        pendingSelection = null
        resetRecovery()
        suspendedBinding = null
        previousMac = mac
        // The binding is cleared only after the pending selection, the recovery and the suspended
        // binding have been reset.
        useBinding(null, null)
        finishDisconnect(current, register(current))
    }

    fun revoke(kind: String, id: String) = action { revokeSession(kind, id) }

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
                exclusive(visible = !devicesLoaded && error == null) { pollJobRefresh() }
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
            ?.let { recovery = it.copy(phase = RecoveryPhase.WAITING) }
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
            scheduleRecoveryRetry(delayUntil)
        }
    }


/*
 * Connects a chosen Mac to the phone's account and cleans up if that connection is never adopted.
 * connectMac sends a signed connect request, waits for a candidate binding and snapshot, then
 * hands them to ConnectMacSelectionBlock. Any connection id obtained but not committed goes to
 * discardCandidate. discardCandidate disconnects it only while the account still shows it pending.
 * The commit and the cleanup both run under NonCancellable, so cancellation cannot stop them
 * partway.
 */
    private suspend fun connectMac(mac: AccountMac) {
        val current = requireSession(); val phone = register(current)
        // A null connectionId means the server never created a connection, so there is nothing to
        // discard; committed turns true once the commit has saved the pending selection, and then
        // the candidate must be kept.
        var connectionId: String? = null; val committed = Ref.BooleanRef()
        try {
            // Captured before the request so that, after the wait, an identity check can detect
            // that the active binding was replaced meanwhile.
            val binding = activeBinding()
            if (switchBlocked()) throw DeviceActionException("请等待上传或发送完成后再切换。")
            val expectedPhoneId = mac.controller?.id
            val body = JSONObject().put("hostId", mac.id).put("phoneId", phone)
            if (expectedPhoneId != null) body.put("expectedPhoneId", expectedPhoneId)
            // The proof signs the host id, the phone id and the expected controller id together,
            // so the request carries a signature over the same values it sends.
            body.put("proof", signed("alvefen:connect:${mac.id}:$phone:${expectedPhoneId.orEmpty()}"))
            val response = api.request("device/connect", body, current)
            val id = response.getString("connectionId"); connectionId = id
            // Waits at most 35 seconds (35_000 ms); a timeout yields null and becomes an
            // exception, and because connectionId is already set, the catch block discards the
            // pending connection.
            val candidate = withTimeoutOrNull(35_000) { awaitCandidate(current, phone, mac.id, id) }
                ?: throw DeviceActionException("连接超时，请确认电脑上的 AlveFen 正在运行后重试。")
            val (candidateBinding, snapshot) = candidate
            // Rechecked because the binding or upload state may have changed during the wait of up
            // to 35 seconds.
            if (activeBinding() !== binding || switchBlocked()) throw DeviceActionException("当前连接或上传状态已变更，请重试。")
            committing = true
            // NonCancellable lets the commit finish even if the caller is cancelled; if it throws
            // before the pending selection is saved, committed stays false and the catch
            // discards the candidate.
            withContext(NonCancellable) {
                ConnectMacSelectionBlock(mac, id, this@AccountController, current, committed, phone, candidateBinding, snapshot)(this)
            }
        } catch (error: Throwable) {
            // Rethrows without cleanup when the candidate is already in use or no connection was
            // ever created.
            if (committed.element || connectionId == null) throw error
            // A candidate can connect after the account-side wait times out. discardCandidate runs
            // under NonCancellable so it cannot be cancelled with the abandoned connectMac call.
            discardCandidate(current, mac.id, phone, connectionId!!)
            throw error
        }
        if (!committed.element && connectionId != null) discardCandidate(current, mac.id, phone, connectionId!!)
    }

    suspend fun discardCandidate(current: AccountSession, macId: String, phone: String, id: String) {
        withContext(NonCancellable) {
            // Cleanup is best effort: any exception here is swallowed, so the error that led to
            // the discard is still the one connectMac rethrows.
            try {
                // Re-reads the devices so that only a connection still pending under this same id
                // is disconnected; one that became active or was replaced is left alone.
                val latest = readDevices(current, phone)
                val latestMac = latest.macs.find { it.id == macId }
                if (latestMac?.connection?.state == DeviceConnectionState.PENDING &&
                    latestMac.connection.id == id
                ) connectionAction(current, "disconnect", macId, phone, id)
            } catch (_: Exception) {
            }
        }
    }

/*
 * Waits for a computer's connection to become usable and confirms it with the account service.
 * confirmCommit sends a signed "connected" action through connectionAction, which signs a message
 * built from the action and ids on the IO dispatcher and posts it with api. If that request fails,
 * confirmCommit checks the device list to see whether the commit took effect anyway.
 * awaitCandidate polls the device list until the connection carries an envelope, decodes it into a
 * Binding and fetches a relay snapshot.
 */

    suspend fun confirmCommit(
        current: AccountSession,
        macId: String,
        phone: String,
        id: String,
    ): String? {
        // Holds the latest request failure, so it can be rethrown after both attempts.
        var last: Exception? = null
        repeat(2) {
            try {
                return connectionAction(current, "connected", macId, phone, id).optionalString("resumeIntentId")
            } catch (exc: Exception) {
                // Cancellation is rethrown so the coroutine stops rather than counting it as a
                // failed attempt.
                if (exc is CancellationException) throw exc
                last = exc
            }
            // A failed request may still have committed on the server; if the mac's active
            // connection for this phone already has this id, the intent id is taken from that
            // observed state.
            val observed = try {
                readDevices(current, phone).macs
                    .firstOrNull { mac -> mac.id == macId && mac.activeConnectionFor(phone)?.id == id }
            } catch (exc: Exception) {
                if (exc is CancellationException) throw exc
                null
            }
            if (observed != null) {
                return devices.targetFor(observed, phone, id).intentId
            }
            val exc = last
            // Client errors (400–499) are rethrown at once, while other failures get a second
            // attempt.
            if (exc is AccountRequestException && exc.status in 400..499) throw exc
        }
        throw last ?: IllegalArgumentException("Required value was null.")
    }

    private suspend fun awaitCandidate(
        current: AccountSession,
        phone: String,
        macId: String,
        id: String,
    ): Pair<Binding, Snapshot> {
        // Loops until a snapshot succeeds or a check throws: a removed mac, a changed connection
        // id or an offline mac each end the wait with a message.
        while (true) {
            val mac = readDevices(current, phone).macs.firstOrNull { it.id == macId }
                ?: throw DeviceActionException("这台电脑已从账户移除。")
            val connection = mac.connection
            if (connection == null || connection.id != id) throw DeviceActionException("这次连接已失效，请重试。")
            if (!mac.online) throw DeviceActionException("这台电脑已离线。")
            if (connection.envelope != null) {
                val binding = decodeBinding(current, phone, macId, connection)
                try {
                    return binding to Snapshot.from(RelayClient(binding).call("snapshot"))
                } catch (exc: RelayUnavailable) {
                    // Statuses 401, 403 and 410 end the wait; other relay statuses and IO errors
                    // fall through to the 750 ms delay and poll again.
                    if (exc.status in setOf(401, 403, 410)) throw exc
                } catch (exc: IOException) {
                    // Retried after the delay below.
                }
            }
            delay(750)
        }
    }

    private suspend fun decodeBinding(
        current: AccountSession,
        phone: String,
        macId: String,
        connection: DeviceConnection,
    ): Binding = withContext(Dispatchers.IO) {
        BindingDecodeBlock(connection, phone, current, macId, this@AccountController)(this)
    }

    private suspend fun connectionAction(
        current: AccountSession,
        action: String,
        macId: String,
        phone: String,
        id: String,
        beforeSend: () -> Unit = {},
    ): JSONObject {
        // The proof binds action and all ids, e.g. "alvefen:connected:m1:p1:c1".
        val proof = signed("alvefen:$action:$macId:$phone:$id")
        // beforeSend runs after signing and before the request is sent.
        beforeSend()
        val body = JSONObject()
            .put("hostId", macId)
            .put("phoneId", phone)
            .put("connectionId", id)
            .put("proof", proof)
        return api.request("device/$action", body, current)
    }

    private suspend fun signed(message: String): String = withContext(Dispatchers.IO) {
        PhoneIdentity.sign(message)
    }


/*
 * Reloads the signed-in account with its phones and Macs, then chooses one outcome: drop the
 * session, restore a remote connection, keep the local one, or show, delay, attempt or abandon
 * recovery toward a target Mac. refreshDevices reads state held on the controller: session,
 * validated, suspendedBinding, pendingSelection and recoveryTarget. It calls canRunAutomatically
 * again after awaited steps, so a change during those calls ends the run. A pending selection is
 * settled before the stopped check, and a matching remote connection wins over local recovery.
 */

    // RootScreen's refresh on start and on each return to the foreground: one directory pass under
    // the gate, with failures reported as a poll reports them.
    suspend fun refresh() = exclusive(visible = !devicesLoaded && error == null) { refreshDevices() }

    suspend fun refreshDevices() {
        // With no session, nothing is refreshed and no request is sent.
        var current = session ?: return
        if (!validated) {
            current = updateAccount(current, api.request("me", session = current))
            validated = true
        }
        val phone = register(current)
        val state = readDevices(current, phone)
        if (!canRunAutomatically()) return
        // If the registered phone id is missing from the account's phone list, the account's
        // managed bindings are removed on the IO dispatcher. The error is set before the session is
        // cleared, since clearing it ends the poll running this.
        if (!state.phones.any { it.id == phone }) {
            withContext(Dispatchers.IO) { store.removeManagedBindings(current.account.id) }
            error = "此手机已从账户移除，请重新登录。"
            clearSession()
            return
        }
        finishDisconnect(current, phone)
        if (!canRunAutomatically()) return
        // The previous Mac is kept only if its id is still in the fresh Mac list. It becomes that
        // fresh record, or null.
        previousMac = previousMac?.let { candidate -> state.macs.firstOrNull { it.id == candidate.id } }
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
                state.committedTarget(pending)?.let { target ->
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
                val currentTarget = state.targetFor(authoritative, phone, activeConnectionId)
                saveRecoveryTarget(current, currentTarget)
                resetRecovery()
                return
            }
        }
        val resume = state.resumeIntent
        val activeSelection = activeLocal?.let { connection ->
            RecoveryTarget(
                macId = connection.macId,
                macName = authoritative?.name.orEmpty(),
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
            previousMac = targetRecord
            showRecovery(target.copy(macName = targetRecord.name), RecoveryPhase.TAKEN_OVER)
            suspendPhysicalBinding()
            return
        }

        if (intentSatisfied) {
            val resolved = target.copy(macName = targetRecord.name, intentId = resume.id)
            saveRecoveryTarget(current, resolved)
            // WAITING is shown only when the current recovery is for another Mac, so an existing
            // phase for this Mac stays until the checks below.
            if (recovery?.macId != resolved.macId) {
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
            if (recovery?.phase == RecoveryPhase.TAKEN_OVER && recovery?.macId == target.macId && targetRecord != null) return
            // The target cannot be recovered: recovery is reset, and the local connection is
            // released only if it points at the target Mac.
            previousMac = targetRecord
            resetRecovery()
            if (binding?.accountConnection?.macId == target.macId) {
                releaseLocal(current, target.macId)
            }
            return
        }
    }

/*
 * Finishes and resumes recovery of a phone's link to a host. finishDisconnect completes a
 * disconnect left pending on a stopped recovery target, and clears the flag once the request
 * succeeds or the server answers 404, 409 or 410. restoreCommitted shows recovery progress, pauses
 * the physical binding, checks the gates and the backoff, then builds a relay binding and stores a
 * fresh snapshot.
 */

  private suspend fun finishDisconnect(current: AccountSession, phone: String) {
    // Only a target that is both stopped and still pending a disconnect proceeds.
    val target = recoveryTarget?.takeIf { it.stopped && it.disconnectPending } ?: return
    val hostId = target.macId
    try {
      if (target.intentId == null && !devicesLoaded) {
        readDevices(current, phone)
      }
      val intentId = devices.disconnectIntentId(target)
      // A signed intent is sent when an intent id exists and the device list is unloaded or at
      // recovery version 1. Otherwise a plain connection disconnect is used, if a connection id is
      // known.
      if (intentId != null && (!devicesLoaded || devices.connectionRecoveryVersion == 1)) {
        val proof = signed("alvefen:disconnect-intent:$hostId:$phone:$intentId")
        api.request(
            "device/disconnect",
            JSONObject().put("hostId", hostId).put("phoneId", phone).put("intentId", intentId).put("proof", proof),
            current)
      } else {
        target.connectionId?.let { connectionAction(current, "disconnect", hostId, phone, it) }
      }
    } catch (error: AccountRequestException) {
      // Rate limits and server errors leave the disconnect pending.
      if (error.status == 429 || error.status in 500..599) return
      // These statuses fall through and clear the pending flag.
      if (error.status !in setOf(404, 409, 410)) throw error
    } catch (error: IOException) {
      // Network failures also keep the disconnect pending.
      return
    }
    saveRecoveryTarget(current, target.copy(disconnectPending = false))
  }

  private suspend fun restoreCommitted(
      current: AccountSession, phone: String, mac: AccountMac, remote: DeviceConnection) {
    val target = devices.targetFor(mac, phone, remote.id)
    // WAITING is shown only when recovery is not already shown for this mac, so an existing phase
    // is kept.
    if (recovery?.macId != mac.id) {
      showRecovery(target, RecoveryPhase.WAITING)
    }
    suspendPhysicalBinding()
    if (!canRunAutomatically() || !mac.online || switchBlocked()) return
    // Before the backoff is due, only the DELAYED phase is shown.
    if (!recoveryBackoff.due(SystemClock.elapsedRealtime())) {
      showRecovery(target, RecoveryPhase.DELAYED)
      return
    }
    tryRecovery(target) {
      val binding = decodeBinding(current, phone, mac.id, remote)
      val client = RelayClient(binding)
      val snapshot = Snapshot.from(client.call("snapshot"))
      storeSelected(binding, snapshot, target) { ensureAutomatic(current) }
    }
  }


/*
 * Reconnects the phone to one of the account's machines and records how that attempt is going.
 * recoverMac signs a resume proof and asks the api for a connection. It waits up to 35 seconds for
 * a candidate binding, announces it as connected and stores it as the selected target. tryRecovery
 * wraps such work: it shows CONNECTING, switches to WAITING on cancellation, and marks the backoff
 * and shows DELAYED on ordinary failures. ensureAutomatic is rechecked between steps, and
 * resetRecovery clears the shown state, the backoff and any retry job.
 */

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
        val devices = AccountDevices.from(api.request("devices", session = current, phone = phone))
        this.devices = devices
        devicesLoaded = true
        return devices
    }

/*
 * Keeps the account's device choice in memory: the recovery target, a pending selection and a
 * suspended binding. Each change is first written to BindingStore on the IO dispatcher, and the
 * matching field is set only after that write returns. Selecting a device persists it, then calls
 * the caller's beforeApply check again. If that check passes, pending and suspended state is
 * cleared and the binding goes to useBinding. Removing a managed binding also drops the live
 * connection when that binding uses the same Mac.
 */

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


    internal suspend fun storeSelected(
        binding: Binding,
        fresh: Snapshot,
        target: RecoveryTarget,
        beforeApply: () -> Unit = {},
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
                withContext(Dispatchers.IO) { storeSelectedSave(binding, target) }
            } catch (_: IllegalStateException) {
                // The selection could not be persisted; the connection still goes ahead.
                error = "设备连接已建立。重启后可能需要重新选择电脑。"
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
                        storeSelectedDiscard(accountId, target, previousTarget, previousSelection)
                    }
                }
                // Rethrown after the rollback, so the in-memory fields keep their old values.
                throw cancelled
            }
            recoveryTarget = target
            pendingSelection = null
            suspendedBinding = null
            resetRecovery()
            previousMac = null
            useBinding(binding, fresh)
        }
    }


    internal suspend fun saveRecoveryTarget(
        current: AccountSession,
        target: RecoveryTarget?,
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
        selection: PendingSelection?,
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


/*
 * Registers this phone with the account service and turns a returned login into a pending device
 * operation. register reuses the cached phone id while the session token is unchanged, and
 * otherwise asks the binding store, posting the device record only when the store reports it
 * unregistered. acceptSession builds a session with an operation attached, and
 * beginDeviceOperation saves it as pending before confirming it.
 */

    suspend fun register(current: AccountSession): String {
        val existingPhone = phoneId
        if (existingPhone != null && registeredToken == current.token) return existingPhone
        // The store returns the phone id with a registered flag, and that id is sent even when the
        // phone is not yet registered.
        val (id, alreadyRegistered) = withContext(Dispatchers.IO) { store.accountPhone(current.account.id) }
        if (alreadyRegistered) {
            phoneId = id
            registeredToken = current.token
            return id
        }
        val publicKey = withContext(Dispatchers.IO) { phonePublicKey() }
        // A blank model becomes "Android", and the name is cut to 80 characters.
        val model = Build.MODEL.ifBlank { "Android" }
        api.request(
            "device/phone",
            JSONObject()
                .put("id", id)
                .put("name", model.take(80))
                .put("publicKey", publicKey)
                .put("role", "phone")
                .put("platform", "android"),
            current,
        )
        // This runs only if the request did not throw, so after a failure the next call tries
        // again.
        withContext(Dispatchers.IO) { store.markPhoneRegistered(current.account.id) }
        phoneId = id
        registeredToken = current.token
        return id
    }

    @Throws(JSONException::class)
    private suspend fun acceptSession(response: JSONObject) {
        val token = response.optionalString("token")
            ?: throw DeviceActionException("账户服务未返回登录凭据。")
        val account = AlveFenAccount.from(response.getJSONObject("account"))
        val next = AccountSession(token = token, account = account, origin = api.origin)
        // If a logout is pending, the login must be the same account and the pending operation is
        // reused; otherwise the response must contain a deviceClaim.
        val operation = if (pendingSession != null && pendingLogout) {
            val pending = pendingSession!!
            if (next.account.id != pending.account.id) {
                throw DeviceActionException("请重新登录原账号，以确认设备解绑。")
            }
            requireNotNull(pending.operation)
        } else {
            val claim = response.optionalString("deviceClaim")
                ?: throw DeviceActionException("账号服务需要更新后才能登记此设备。")
            val phone = withContext(Dispatchers.IO) { store.accountPhone(next.account.id) }
            DeviceOperation(phone.first, claim)
        }
        val pending = next.withOperation(operation)
        beginDeviceOperation(pending)
    }

    private suspend fun beginDeviceOperation(next: AccountSession) {
        // NonCancellable keeps the saved pending state and these fields from being left half
        // updated when the caller is cancelled.
        withContext(NonCancellable) {
            withContext(Dispatchers.IO) {
                SessionSaveBlock(this@AccountController, next)(this)
            }
            pendingSession = next
            operationNeedsSignIn = false
            cancelAutomaticWork()
            suspendPhysicalBinding()
        }
        // Confirmation runs outside NonCancellable, so it can still be cancelled.
        confirmDeviceOperation(next)
    }


/*
 * Holds the signed-in account's in-memory state and keeps it consistent as device operations are
 * confirmed, sessions are switched or cleared, and account data is refreshed.
 * confirmDeviceOperation posts the pending operation and commits a switch only after the server
 * replies ok: it prepares the device session, wipes all per-session fields through
 * resetLocalSession, which also tells useBinding to drop the binding, and then, for claim
 * operations, installs the new session with activateSession.
 */

    private suspend fun confirmDeviceOperation(pending: AccountSession) {
        val operation = requireNotNull(pending.operation)
        // The public key and the signed proof are read on the IO dispatcher.
        val body = withContext(Dispatchers.IO) {
            DeviceOperationBodyBlock(operation, pending)(this)
        }
        val response = try {
            api.request(operation.path, body, pending)
        } catch (exception: AccountRequestException) {
            // Without a claim, only a 401 becomes a sign-in requirement; every other failure is
            // rethrown below.
            if (operation.claim == null && exception.status == 401) {
                operationNeedsSignIn = true
                throw DeviceActionException("请重新登录原账号，以确认设备解绑。")
            }
            // With a claim, any 4xx except 408 (timeout) and 429 (rate limit) is treated as final.
            // For example, 403 yields the server message plus a sign-in prompt, 404 yields its own
            // message, and 429 is rethrown unchanged.
            if (operation.claim != null &&
                exception.status in 400..499 &&
                exception.status !in setOf(408, 429)
            ) {
                operationNeedsSignIn = true
                throw DeviceActionException(
                    if (exception.status == 404) {
                        "账号服务需要更新后才能登记此设备。"
                    } else {
                        "${exception.message} 请重新登录。"
                    },
                )
            }
            throw exception
        }
        // Only a Boolean true passes; a missing key or the string "true" fails.
        if (response.opt("ok") != true) {
            throw DeviceActionException("设备操作尚未确认，请重试。")
        }
        // Finish switching sessions even if the caller is cancelled.
        withContext(NonCancellable) {
            withContext(Dispatchers.IO) { DeviceConfirmBlock(this@AccountController, pending)(this) }
            pendingSession = null
            operationNeedsSignIn = false
            // Reset runs before activation, so a claim replaces cleared state. Without a claim,
            // the device is left signed out.
            resetLocalSession()
            if (operation.claim != null) {
                // The operation id becomes the active phone id, and the session is kept without
                // its operation.
                activateSession(pending.withOperation(null), operation.id)
            }
        }
    }

    /**
     * Sets the fields without calling the store. The device list is emptied and marked unloaded so
     * it is fetched again, and all recovery state is dropped.
     */
    private fun activateSession(activated: AccountSession, activePhoneId: String) {
        session = activated
        account = activated.account
        phoneId = activePhoneId
        registeredToken = activated.token
        validated = true
        devices = AccountDevices()
        devicesLoaded = false
        recoveryTarget = null
        pendingSelection = null
        recoveryPaused = false
        resetRecovery()
    }

    private suspend fun updateAccount(current: AccountSession, response: JSONObject): AccountSession {
        val updated = AlveFenAccount.from(response.getJSONObject("account"))
        // A response for a different account id throws IllegalStateException instead of replacing
        // the session.
        check(current.account.id == updated.id)
        // An unchanged account returns the same session and skips the store write.
        if (account == updated) return current
        val updatedSession = AccountSession(current.token, updated, api.origin)
        // The session is saved before memory is updated, so a failed write leaves the in-memory
        // state untouched.
        withContext(Dispatchers.IO) { store.saveSession(updatedSession) }
        session = updatedSession
        account = updated
        return updatedSession
    }

    private suspend fun clearSession() {
        withContext(Dispatchers.IO) { store.clearSession() }
        resetLocalSession()
    }

    private suspend fun resetLocalSession() {
        session = null
        account = null
        switchingAccount = false
        phoneId = null
        registeredToken = null
        validated = false
        devices = AccountDevices()
        devicesLoaded = false
        failedConnection = null
        previousMac = null
        suspendedBinding = null
        recoveryTarget = null
        pendingSelection = null
        recoveryPaused = false
        resetRecovery()
        // The binding consumer is notified only after every field is cleared.
        useBinding(null, null)
    }

    internal fun requireSession(): AccountSession =
        session ?: throw DeviceActionException("请先登录账户。")

    private fun credentials(kind: LoginKind, kindValue: String): JSONObject = JSONObject()
        .put("kind", kind.apiName)
        .put("value", kindValue.trim())

/*
 * Runs account operations one at a time under a shared mutex and turns their failures into a
 * message in error. action runs user-started work: it sets busy, clears error, waits for the lock
 * and then calls poll. exclusive runs work only when the lock is free. Both go through execute.
 */

    private fun action(block: suspend () -> Unit) {
        // busy is set before the coroutine launches, so a second call is dropped rather than
        // queued.
        if (busy || connectingMac != null) return
        busy = true
        cancelAutomaticWork()
        error = null
        scope.launch {
            try {
                gate.withLock { execute(visible = true, block = block) }
            } finally {
                // Runs even when block throws or the coroutine is cancelled.
                busy = false
                poll()
            }
        }
    }

    private suspend fun exclusive(visible: Boolean, block: suspend () -> Unit) {
        // tryLock skips the work instead of waiting when the gate is held.
        if (busy || connectingMac != null || !gate.tryLock()) return
        try {
            execute(visible, block)
        } finally {
            gate.unlock()
        }
    }

    private suspend fun execute(visible: Boolean, block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of setting an error.
            throw error
        } catch (error: Exception) {
            // A rejected token on a settled session means the login has expired.
            if (
                error is AccountRequestException &&
                error.status == 401 &&
                session != null &&
                !switchingAccount &&
                pendingSession == null &&
                error.code in setOf("unauthorized", "device_401")
            ) {
                this.error = "登录已过期，请重新登录。"
                clearSession()
                return
            }
            // Errors from hidden work are dropped unless pendingSession is set.
            if (!visible && pendingSession == null) return
            this.error = when (error) {
                is AccountRequestException -> error.message
                is DeviceActionException -> error.message
                is IOException -> "无法连接账户服务，请检查网络后重试。"
                else -> "暂时无法完成账户操作，请稍后重试。"
            }
        }
    }
}
