/*
 * Drives sign-in by code or password, password recovery and change, and cancelling a pending
 * account switch. Each entry point runs inside action, sends one request through api, and passes
 * the JSON reply to acceptSession or updateAccount. Success callbacks run only after those calls
 * return without throwing.
 */
package com.alvefen.mobile.accounts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The account controller's sign-in, verification, password recovery and change flows,
// and the cancellation of a pending account switch.
// Members used here that are declared elsewhere in the class:
//   var pendingSession: AccountSession? (private set)
//   var operationNeedsSignIn: Boolean (private set)
//   private var switchingAccount: Boolean
//   private val pendingLogout: Boolean
//   private suspend fun acceptSession(response: JSONObject)
//   private suspend fun updateAccount(current: AccountSession, response: JSONObject): AccountSession
//   fun requireSession(): AccountSession
//   private fun credentials(kind: LoginKind, value: String): JSONObject
//   private fun action(block: suspend () -> Unit)
class AccountController(private val api: AccountApi) {
    private var session: AccountSession? = null

    fun cancelAccountSwitch() = action {
        // With no pending session, only the switching flag is cleared and the action ends early.
        val candidate = pendingSession ?: run { switchingAccount = false; return@action }
        // check(false) throws unless sign-in is required and the candidate holds a claim.
        if (!operationNeedsSignIn || candidate.operation?.claim == null) check(false)
        withContext(Dispatchers.IO) { api.releaseClaim(candidate) }
        // Reached only if releaseClaim returns; a throw leaves this state unchanged.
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
}
