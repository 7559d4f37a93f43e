/*
 * Holds the signed-in account's in-memory state and keeps it consistent as device operations are
 * confirmed, sessions are switched or cleared, and account data is refreshed.
 * confirmDeviceOperation posts the pending operation and commits a switch only after the server
 * replies ok: it prepares the device session, wipes all per-session fields through
 * resetLocalSession, which also tells useBinding to drop the binding, and then, for claim
 * operations, installs the new session with activateSession.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountController(
    internal val store: BindingStore,
    private val scope: CoroutineScope,
    private val useBinding: suspend (Binding?, Snapshot?) -> Unit,
    internal val api: AccountApi,
) {
    private var pendingSelection: PendingSelection? = null
    private var recoveryPaused = false
    internal var recoveryTarget: RecoveryTarget? = null
    private var registeredToken: String? = null
    internal var suspendedBinding: Binding? = null
    private var validated = false

    private suspend fun confirmDeviceOperation(pending: AccountSession) {
        val operation = requireNotNull(pending.operation)
        // The device id and key fingerprint are read on the IO dispatcher.
        val body = withContext(Dispatchers.IO) {
            JSONObject().put("requestId", operation.id)
                .put("deviceId", deviceId())
                .put("fingerprint", devicePublicKeyFingerprint())
                .put("pushToken", pending.token)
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
            withContext(Dispatchers.IO) { prepareDeviceSession(pending) }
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
}
