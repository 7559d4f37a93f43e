/*
 * Commits a Mac selection for a session. It saves the pending selection, confirms the commit, then
 * stores the candidate binding with a target whose intent id comes from the confirmation when
 * there is one.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ConnectMacSelectionBlock(
    private val selection: AccountMac,
    private val id: String?,
    private val controller: AccountController,
    private val session: AccountSession,
    private val commitSent: Ref.BooleanRef,
    private val phone: String,
    private val candidate: Binding,
    private val snapshot: Snapshot,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
				// A null id throws here, before any pending selection is saved.
				val requiredId = id!!
				controller.savePendingSelection(
					session,
					PendingSelection(selection.id, requiredId),
				)
				commitSent.element = true
				val confirmedIntent = try {
					controller.confirmCommit(session, selection.id, phone, requiredId)
				} catch (error: AccountRequestException) {
					// Only 4xx errors discard the candidate and clear the pending selection before
					// rethrowing; a 503 is rethrown with both left in place.
					if (error.status !in 400..499) throw error
					controller.discardCandidate(session, selection.id, phone, requiredId)
					controller.savePendingSelection(session, null)
					throw error
				}
				val baseTarget = controller.devices.targetFor(selection, phone, requiredId)
				val target = baseTarget
					.copy(intentId = confirmedIntent ?: baseTarget.intentId)
				controller.storeSelected(candidate, snapshot, target)
    }
}
