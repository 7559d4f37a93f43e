/*
 * Keeps per-account connection state inside one mutable JSONObject that the caller owns and
 * persists. At the top level it holds a confirmed account session and a pending one. Under
 * "accounts" it holds, for each account, its bindings keyed by mac id, its active mac, a "phone"
 * id, a registered flag, a recovery target and a pending selection. A session that carries an
 * operation is only staged as pending. It is promoted by confirmDeviceOperation or dropped by
 * discardRejectedClaim, and only when it matches the staged copy exactly. Reads go through account
 * and record, which never create entries, while writes go through mutableAccount, which creates
 * missing objects on demand.
 */
package com.alvefen.mobile.connection

import com.alvefen.mobile.accounts.AccountSession
import com.alvefen.mobile.accounts.PendingSelection
import com.alvefen.mobile.accounts.RecoveryTarget
import com.alvefen.mobile.accounts.optionalString

import java.util.UUID

import org.json.JSONObject

internal class BindingState(val data: JSONObject) {
    /**
     * The legacy key is removed from data as soon as the state is wrapped, and the flag tells the
     * caller whether data changed and may need saving.
     */
    val removedLegacyAuthorization: Boolean = data.remove("wechat") != null

    fun confirmedSession(): AccountSession? =
        data.optJSONObject("accountSession")?.let(AccountSession::from)

    fun pendingSession(): AccountSession? =
        data.optJSONObject("pendingAccountSession")?.let(AccountSession::from)

    /**
     * A session serves transport only when its origin matches and nothing is staged, so a pending
     * operation suspends transport even for a matching confirmed session.
     */
    fun transportSession(origin: String): AccountSession? =
        confirmedSession()?.takeIf { it.origin == origin && !data.has("pendingAccountSession") }

    fun saveAccountSession(session: AccountSession) {
        // Sessions carrying an operation are only staged, and the confirmed session stays in place
        // until confirmDeviceOperation accepts them.
        if (session.operation != null) {
            data.put("pendingAccountSession", session.toJson())
            return
        }
        // When the token differs, including when no session is confirmed, the incoming account's
        // active mac, recovery target and pending selection are cleared, while re-saving the same
        // token keeps them.
        if (confirmedSession()?.token != session.token) {
            clearAccountSelection(session.account.id)
        }
        data.remove("pendingAccountSession")
        data.put("accountSession", session.toJson())
    }

    fun clearAccountSession() {
        confirmedSession()?.let { clearAccountSelection(it.account.id) }
        data.remove("accountSession")
        data.remove("pendingAccountSession")
    }

    fun confirmDeviceOperation(session: AccountSession) {
        val operation = requireNotNull(session.operation)
        val pending = pendingSession()
        // The staged session must match the caller's token, account id and operation exactly,
        // otherwise IllegalStateException is thrown before anything changes.
        check(
            pending?.token == session.token &&
                pending.account.id == session.account.id &&
                pending.operation == operation
        )
        val accountId = session.account.id
        // Without a claim, the operation removes the account's bindings while keeping its phone
        // id, then drops both sessions.
        if (operation.claim == null) {
            removeAccountBindings(accountId, true)
            clearAccountSession()
            return
        }
        // With a claim, the operation id must equal the account's phone id, and accountPhone
        // stores a generated id if none exists yet.
        check(accountPhone(accountId) == operation.id)
        // A previously confirmed session for a different account loses that account's bindings,
        // with its phone id kept.
        confirmedSession()?.account?.id?.takeIf { it != accountId }
            ?.let { removeAccountBindings(it, true) }
        setPhoneRegistered(accountId, true)
        // Saving without an operation promotes the session and clears this account's selection
        // state when the token differs from the confirmed one.
        saveAccountSession(session.withOperation(null))
    }

    fun discardRejectedClaim(session: AccountSession) {
        val pending = pendingSession()
        check(
            session.operation?.claim != null &&
                pending?.token == session.token &&
                pending.operation == session.operation
        )
        // Only the pending entry is removed, and the confirmed session remains as it was.
        data.remove("pendingAccountSession")
    }

    private fun clearAccountSelection(accountId: String) {
        clearSelection(accountId)
        saveRecoveryTarget(accountId, null)
        savePendingSelection(accountId, null)
    }

    fun lastBinding(accountId: String): Binding? =
        lastMac(accountId)?.let { binding(accountId, it) }

    /**
     * optString yields an empty string when the key is absent, and blank is treated as no
     * selection.
     */
    fun lastMac(accountId: String): String? =
        account(accountId)?.optString("activeMac")?.takeIf(String::isNotBlank)

    fun binding(accountId: String, macId: String): Binding? =
        record(accountId, macId)?.let { read(it, account(accountId)?.optString("phone").orEmpty()) }

    fun connectionId(accountId: String, macId: String): String? =
        record(accountId, macId)?.optString("connectionId")?.takeIf(String::isNotBlank)

    /**
     * This goes through mutableAccount, so it creates the account entry if needed. On first use it
     * stores a random UUID, which later calls return unchanged.
     */
    fun accountPhone(accountId: String): String {
        val account = mutableAccount(accountId)
        account.optString("phone").takeIf(String::isNotBlank)?.let { return it }
        return UUID.randomUUID().toString().also { account.put("phone", it) }
    }

    fun phoneRegistered(accountId: String): Boolean =
        account(accountId)?.optBoolean("registered") == true

    fun setPhoneRegistered(accountId: String, registered: Boolean) {
        mutableAccount(accountId).put("registered", registered)
    }

    fun select(accountId: String, macId: String) {
        // Selecting requires an existing binding record, otherwise IllegalStateException is
        // thrown.
        check(record(accountId, macId) != null)
        mutableAccount(accountId).put("activeMac", macId)
    }

    fun clearSelection(accountId: String) {
        account(accountId)?.remove("activeMac")
    }

    fun recoveryTarget(accountId: String): RecoveryTarget? = account(accountId)
        ?.optJSONObject("recoveryTarget")
        ?.let { target ->
            RecoveryTarget(
                target.getString("macId"),
                target.getString("macName"),
                target.optionalString("intentId"),
                target.optionalString("connectionId"),
                target.optBoolean("stopped"),
                target.optBoolean("disconnectPending")
            )
        }

    fun saveRecoveryTarget(accountId: String, target: RecoveryTarget?) {
        // A null target removes the entry, since JSONObject.put with a null value removes the key.
        mutableAccount(accountId).put("recoveryTarget", target?.let {
            JSONObject().put("macId", it.macId).put("macName", it.macName)
                .put("intentId", it.intentId).put("connectionId", it.connectionId)
                .put("stopped", it.stopped).put("disconnectPending", it.disconnectPending)
        })
    }

    fun pendingSelection(accountId: String): PendingSelection? = account(accountId)
        ?.optJSONObject("pendingSelection")
        ?.let { PendingSelection(it.getString("macId"), it.getString("connectionId")) }

    fun savePendingSelection(accountId: String, selection: PendingSelection?) {
        mutableAccount(accountId).put("pendingSelection", selection?.let {
            JSONObject().put("macId", it.macId).put("connectionId", it.connectionId)
        })
    }

    fun saveBinding(accountId: String, macId: String, binding: Binding) {
        val account = mutableAccount(accountId)
        // The binding's device is the fallback, so the check passes when no phone is stored, while
        // a different stored phone throws IllegalArgumentException.
        require(account.optString("phone", binding.device) == binding.device)
        account.put("phone", binding.device)
        val bindings = account.objectAt("bindings")
        // The existing record is reused only when url, room and encoded key all match, otherwise a
        // fresh record replaces it and drops any other fields.
        val current = bindings.optJSONObject(macId)?.takeIf { matches(it, binding) } ?: JSONObject()
        bindings.put(
            macId,
            current.put("binding", binding.toPayload())
                .put("connectionId", binding.accountConnection?.id)
        )
        // Saving always makes this binding the active one.
        select(accountId, macId)
    }

    fun removeBinding(accountId: String, macId: String) {
        val account = account(accountId) ?: return
        account.optJSONObject("bindings")?.remove(macId)
        // The active mac is cleared only when it pointed at the removed binding.
        if (lastMac(accountId) == macId) account.remove("activeMac")
    }

    fun removeAccountBindings(accountId: String, keepPhone: Boolean = false) {
        val account = account(accountId) ?: return
        account.remove("activeMac")
        account.remove("bindings")
        account.remove("registered")
        if (!keepPhone) account.remove("phone")
        account.remove("recoveryTarget")
        account.remove("pendingSelection")
    }

    fun projectsFor(binding: Binding): JSONObject? =
        binding.accountConnection?.let { connection ->
            if (account(connection.accountId)?.optString("phone") != binding.device) return null
            // The whole stored record is returned, not just its binding payload.
            record(connection.accountId, connection.macId)?.takeIf { matches(it, binding) }
        }

    private fun read(record: JSONObject, phone: String): Binding? = record
        .optJSONObject("binding")
        ?.let { Binding.fromPayload(it.toString(), phone) }

    private fun matches(record: JSONObject, binding: Binding): Boolean =
        record.optJSONObject("binding")?.let {
            // The key is compared as the output of RelayCrypto.encode against the stored string,
            // and a record without a binding object never matches.
            it.optString("url") == binding.url && it.optString("room") == binding.room &&
                it.optString("key") == RelayCrypto.encode(binding.key)
        } ?: false

    private fun account(accountId: String): JSONObject? =
        data.optJSONObject("accounts")?.optJSONObject(accountId)

    private fun record(accountId: String, macId: String): JSONObject? =
        account(accountId)?.optJSONObject("bindings")?.optJSONObject(macId)

    private fun mutableAccount(id: String): JSONObject =
        data.objectAt("accounts").objectAt(id)

    /**
     * optJSONObject returns null for a missing or non-object value, so either case gets a new
     * empty object attached under the key.
     */
    private fun JSONObject.objectAt(key: String): JSONObject =
        optJSONObject(key) ?: JSONObject().also { put(key, it) }
}
