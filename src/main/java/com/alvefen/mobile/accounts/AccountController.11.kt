/*
 * Registers this phone with the account service and turns a returned login into a pending device
 * operation. register reuses the cached phone id while the session token is unchanged, and
 * otherwise asks the binding store, posting the device record only when the store reports it
 * unregistered. acceptSession builds a session with an operation attached, and
 * beginDeviceOperation saves it as pending before confirming it.
 */
package com.alvefen.mobile.accounts

import android.content.Context
import android.os.Build
import com.alvefen.mobile.connection.BindingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class AccountController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: BindingStore,
) {
    private val api = AccountApi(context)
    /**
     * Token under which phoneId was last confirmed; a different token forces the store to be
     * checked again.
     */
    private var registeredToken: String? = null
    private var session: AccountSession? = null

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
        val publicKey = withContext(Dispatchers.IO) { LocalBinding.publicKey() }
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
                LocalBinding.setAccountState(context, LocalBinding.ACCOUNT_PENDING)
                LocalBinding.setPendingAccountSession(context, next.withOperation(null))
            }
            pendingSession = next
            operationNeedsSignIn = false
            cancelAutomaticWork()
            suspendPhysicalBinding()
        }
        // Confirmation runs outside NonCancellable, so it can still be cancelled.
        confirmDeviceOperation(next)
    }

}
