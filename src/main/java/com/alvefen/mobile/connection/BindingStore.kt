/*
 * Persists BindingState's single JSON object in the app's private preferences. Every call reads
 * the object, applies one BindingState step under a process-wide lock and, for a write, commits
 * the object again; a failed commit throws IllegalStateException. load returns the active binding
 * of the confirmed session at the account origin with that session attached again, since the
 * stored payload leaves the account out.
 */
package com.alvefen.mobile.connection

import android.content.Context
import com.alvefen.mobile.Project
import com.alvefen.mobile.accounts.AccountSession
import com.alvefen.mobile.accounts.PendingSelection
import com.alvefen.mobile.accounts.RecoveryTarget
import com.alvefen.mobile.accounts.accountOrigin
import org.json.JSONArray
import org.json.JSONObject

class BindingStore(context: Context) {
    private val preferences = context.getSharedPreferences("alvefen.binding", Context.MODE_PRIVATE)
    private val origin = accountOrigin(context)

    fun load(): Binding? = read { state ->
        val session = state.transportSession(origin) ?: return@read null
        val accountId = session.account.id
        val macId = state.lastMac(accountId) ?: return@read null
        state.binding(accountId, macId)
            ?.forAccount(accountId, macId, session.token, session.origin, state.connectionId(accountId, macId))
    }

    // The confirmed session first and the pending one second.
    fun restoreAccount(): Pair<AccountSession?, AccountSession?> =
        read { it.confirmedSession() to it.pendingSession() }

    fun recoveryState(accountId: String): Pair<RecoveryTarget?, PendingSelection?> =
        read { it.recoveryTarget(accountId) to it.pendingSelection(accountId) }

    // The phone id, generated and stored on first use, and whether the account has registered it.
    fun accountPhone(accountId: String): Pair<String, Boolean> =
        write { it.accountPhone(accountId) to it.phoneRegistered(accountId) }

    fun markPhoneRegistered(accountId: String) = write { it.setPhoneRegistered(accountId, true) }

    fun saveSession(session: AccountSession) = write { it.saveAccountSession(session) }

    fun clearSession() = write { it.clearAccountSession() }

    fun confirmDeviceOperation(session: AccountSession) = write { it.confirmDeviceOperation(session) }

    fun discardRejectedClaim(session: AccountSession) = write { it.discardRejectedClaim(session) }

    // A stopped target replaces the selection, so load finds no binding until one is chosen again.
    fun stopRecovery(accountId: String, target: RecoveryTarget) = write { state ->
        state.clearSelection(accountId)
        state.saveRecoveryTarget(accountId, target)
        state.savePendingSelection(accountId, null)
    }

    fun saveRecoveryTarget(accountId: String, target: RecoveryTarget?) =
        write { it.saveRecoveryTarget(accountId, target) }

    fun savePendingSelection(accountId: String, selection: PendingSelection?) =
        write { it.savePendingSelection(accountId, selection) }

    // Stores the binding as its account's active one, with its target and no pending selection.
    fun saveManagedBinding(binding: Binding, target: RecoveryTarget) = write { state ->
        val connection = requireNotNull(binding.accountConnection)
        state.saveBinding(connection.accountId, connection.macId, binding)
        state.saveRecoveryTarget(connection.accountId, target)
        state.savePendingSelection(connection.accountId, null)
    }

    // Undoes saveManagedBinding: drops the Mac's binding and puts the earlier target and selection back.
    fun discardSelection(
        accountId: String,
        macId: String,
        previousTarget: RecoveryTarget?,
        previousPending: PendingSelection?,
    ) = write { state ->
        state.removeBinding(accountId, macId)
        state.saveRecoveryTarget(accountId, previousTarget)
        state.savePendingSelection(accountId, previousPending)
    }

    fun removeManagedBinding(accountId: String, macId: String) = write { it.removeBinding(accountId, macId) }

    fun removeManagedBindings(accountId: String) = write { it.removeAccountBindings(accountId) }

    // Null when nothing was saved for this binding.
    fun loadManagedProjects(binding: Binding): List<Project>? = read { state ->
        state.projectsFor(binding)?.optJSONArray("projects")?.let { projects ->
            (0 until projects.length()).map { Project.from(projects.getJSONObject(it)) }
        }
    }

    fun saveManagedProjects(binding: Binding, projects: List<Project>) = write { state ->
        requireNotNull(state.projectsFor(binding)).put("projects", JSONArray(projects.map {
            JSONObject().put("id", it.id).put("name", it.name).put("path", it.path)
                .put("readOnly", it.readOnly).put("available", it.available)
        }))
    }

    // Drops the binding load returns.
    fun clear() = write { state ->
        state.transportSession(origin)?.account?.id?.let { accountId ->
            state.lastMac(accountId)?.let { state.removeBinding(accountId, it) }
        }
    }

    private fun <T> read(block: (BindingState) -> T): T = access(false, block)

    private fun <T> write(block: (BindingState) -> T): T = access(true, block)

    private fun <T> access(changes: Boolean, block: (BindingState) -> T): T = synchronized(lock) {
        val state = BindingState(JSONObject(preferences.getString("state", null) ?: "{}"))
        val result = block(state)
        // Dropping the legacy key changes the object too, so it is saved even on a read.
        if (changes || state.removedLegacyAuthorization) {
            check(preferences.edit().putString("state", state.data.toString()).commit())
        }
        result
    }

    private companion object {
        val lock = Any()
    }
}
