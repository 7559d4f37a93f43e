/*
 * Keeps the signed-in account, its devices and connection-recovery status in Compose state so the
 * UI recomposes when they change. restore loads the saved session and any pending device operation
 * from BindingStore on the IO dispatcher and drops whatever belongs to an origin other than
 * api.origin. Later foreground, transport-loss and pause signals either call poll or cancel
 * automatic work. Every write to session also goes to subscription through its setter.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// This file holds the first part of AccountController: its observable state, the restore flow,
// and the entry points for foreground changes, manual recovery pauses and account switching.
// Members used here but declared in other parts of the class:
//   private val pendingLogout: Boolean
//   fun poll()
//   private fun cancelAutomaticWork()
//   private suspend fun confirmDeviceOperation(pending: AccountSession)
//   private fun action(block: suspend () -> Any?)
//   private suspend fun execute(visible: Boolean, block: suspend () -> Any?)
internal class AccountController(
    private val store: BindingStore,
    private val scope: CoroutineScope,
    private val activeBinding: () -> Binding,
    private val useBinding: suspend (Binding, Snapshot) -> Unit,
    private val switchBlocked: () -> Boolean,
    private val api: AccountApi = AccountApi(),
    private val suspendBinding: suspend () -> Unit = {},
) {
    private var directoryJob: Job? = null
    private var foreground = false
    private var pendingSelection: PendingSelection? = null
    private var pollAfterCancellation = false
    private var recoveryPaused = false
    private var recoveryTarget: RecoveryTarget? = null
    private var registeredToken: String? = null
    private var retryJob: Job? = null
    private var suspendedBinding: Binding? = null
    private var switchJob: Job? = null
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
}
