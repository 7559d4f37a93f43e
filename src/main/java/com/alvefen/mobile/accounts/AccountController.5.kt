/*
 * Connects a chosen Mac to the phone's account and cleans up if that connection is never adopted.
 * connectMac sends a signed connect request, waits for a candidate binding and snapshot, then
 * hands them to commitConnection. Any connection id obtained but not committed goes to
 * discardCandidate. discardCandidate disconnects it only while the account still shows it pending.
 * The commit and the cleanup both run under NonCancellable, so cancellation cannot stop them
 * partway.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// This file is an excerpt of AccountController. It holds the flow that connects a Mac
// to the phone account and the helper that discards a pending connection candidate.
// Members of the class used here but declared elsewhere in the class:
//   private fun setCommitting(committing: Boolean)
//   private suspend fun awaitCandidate(current: AccountSession, phone: String, macId: String, id: String): Pair<Binding, Snapshot>
//   private suspend fun connectionAction(session: AccountSession, action: String, macId: String, phone: String, id: String, block: Function0<Unit>? = null)
//   private suspend fun signed(message: String): String
//   suspend fun readDevices(current: AccountSession, phone: String): AccountDevices
//   suspend fun register(current: AccountSession): String
//   fun requireSession(): AccountSession
class AccountController(
    private val scope: CoroutineScope,
    private val api: AccountApi,
    private val credentialStore: AccountCredentialStore,
    private val activeBinding: () -> Binding?,
    private val phoneName: () -> String,
    private val loadQuotaUsage: suspend (AccountSession) -> PhotoQuotaUsage?,
    private val switchBlocked: () -> Boolean,
    private val commitConnection: suspend (AccountMac, String, AccountSession, String, Binding, Snapshot) -> Unit,
    private val disableRemoteStream: suspend (String) -> Unit,
    private val onMessage: (String) -> Unit
) {
    private var session: AccountSession? = null
    private suspend fun connectMac(selection: AccountMac) {
        val current = requireSession(); val phone = register(current); val mac = selection
        // A null connectionId means the server never created a connection, so there is nothing to
        // discard; committed turns true only after commitConnection returns, and then the
        // candidate must be kept.
        var connectionId: String? = null; var committed = false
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
            setCommitting(true)
            // NonCancellable lets commitConnection finish and committed be set even if the caller
            // is cancelled; if commitConnection throws, committed stays false and the catch
            // discards the candidate.
            withContext(NonCancellable) {
                commitConnection(mac, id, current, phone, candidateBinding, snapshot)
                committed = true
            }
        } catch (error: Throwable) {
            // Rethrows without cleanup when the candidate is already in use or no connection was
            // ever created.
            if (committed || connectionId == null) throw error
            // A candidate can connect after the account-side wait times out. discardCandidate runs
            // under NonCancellable so it cannot be cancelled with the abandoned connectMac call.
            discardCandidate(current, mac.id, phone, connectionId!!)
            throw error
        }
        if (!committed && connectionId != null) discardCandidate(current, mac.id, phone, connectionId!!)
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
}
