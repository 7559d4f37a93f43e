/*
 * Checks a notification against the paired Agent: belongsTo tests the pairing id and the shape of
 * the reference, and target also requires that agent to be in the current snapshot. target returns
 * the reference if that agent is the Claude provider with archive capability, and otherwise only
 * if the snapshot lists that exact session.
 */
package com.alvefen.mobile.navigation

import com.alvefen.mobile.ArchiveProvider
import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding

/** Validates a notification against the currently paired Agent. */
data class SessionNotification(val ref: SessionRef?, val pairingId: String?) {
    /** True when the notification was issued for this pairing and carries a well-formed session identity. */
    fun belongsTo(binding: Binding): Boolean =
        pairingId == binding.pairingId &&
            ref != null &&
            agentIdPattern.matches(ref.agent) &&
            !ref.id.isBlank() &&
            ref.id.length <= 128

    /** Returns a target only when paired Agent and session identity both match. */
    fun target(binding: Binding, snapshot: Snapshot): SessionRef? {
        val notified = ref?.takeIf { belongsTo(binding) } ?: return null
        val agent = snapshot.agents.firstOrNull { it.id == notified.agent } ?: return null
        return when {
            agent.id == ArchiveProvider.CLAUDE.agentId && agent.capabilities.archive -> notified
            snapshot.sessions.any { it.ref == notified } -> notified
            else -> null
        }
    }

    companion object {
        /**
         * matches() requires the whole id to fit: a lowercase first letter and at most 32
         * characters in total.
         */
        private val agentIdPattern = Regex("[a-z][a-z0-9_-]{0,31}")
    }
}
