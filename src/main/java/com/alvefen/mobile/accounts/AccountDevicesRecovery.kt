/*
 * Decides whether a Mac's connection can be recovered and builds RecoveryTarget values, always
 * matching the account's single resumeIntent on both intent id and macId so intents for other Macs
 * or connections are ignored.
 */
package com.alvefen.mobile.accounts

import com.alvefen.shared.MobileRules

/**
 * Returns null both when the Mac is no longer in macs and when MobileRules.canRecover refuses it.
 */
fun AccountDevices.recoveryMac(target: RecoveryTarget, phoneId: String): AccountMac? {
    val mac = macs.firstOrNull { it.id == target.macId } ?: return null
    // True only when the target carries an intent id and the stored resume intent names that same
    // id and Mac.
    val intentMatches = target.intentId != null && resumeIntent == ResumeIntent(target.intentId, target.macId)
    return mac.takeIf {
        MobileRules.canRecover(
            target.stopped,
            intentMatches,
            it.online,
            it.recoverySupported,
            it.controller != null || it.activeConnectionFor(phoneId) != null,
        )
    }
}

fun AccountDevices.targetFor(mac: AccountMac, phoneId: String, connectionId: String): RecoveryTarget {
    val latest = macs.find { it.id == mac.id }
    // Kept only if the intent is for this Mac and the phone's current active connection is
    // connectionId; otherwise intentId stays null.
    val intentId = resumeIntent
        ?.takeIf { it.macId == mac.id }
        ?.takeIf { latest?.activeConnectionFor(phoneId)?.id == connectionId }
        ?.id
    return RecoveryTarget(
        macId = mac.id,
        macName = latest?.name ?: mac.name,
        intentId = intentId,
        connectionId = connectionId,
    )
}

fun AccountDevices.committedTarget(selection: PendingSelection): RecoveryTarget? =
    resumeIntent
        ?.takeIf { it == ResumeIntent(selection.connectionId, selection.macId) }
        ?.let {
            // This return leaves committedTarget itself, so a missing Mac or one without recovery
            // support yields null.
            val mac = macs.find { mac -> mac.id == selection.macId && mac.recoverySupported }
                ?: return null
            RecoveryTarget(
                macId = mac.id,
                macName = mac.name,
                intentId = selection.connectionId,
                connectionId = selection.connectionId,
            )
        }

fun AccountDevices.disconnectIntentId(target: RecoveryTarget): String? =
    target.intentId ?: resumeIntent?.takeIf { it.macId == target.macId && it.id == target.connectionId }?.id
