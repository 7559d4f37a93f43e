/*
 * Finishes and resumes recovery of a phone's link to a host. finishDisconnect completes a
 * disconnect left pending on a stopped recovery target, and clears the flag once the request
 * succeeds or the server answers 404, 409 or 410. restoreCommitted shows recovery progress, pauses
 * the physical binding, checks the gates and the backoff, then builds a relay binding and stores a
 * fresh snapshot.
 */
package com.alvefen.mobile.accounts

import android.os.SystemClock
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.RelayClient
import java.io.IOException
import org.json.JSONObject

class AccountController(
  internal val api: AccountApi,
  internal val switchBlocked: () -> Boolean,
  private val recoveryBackoff: RecoveryBackoff) {

  internal var recoveryTarget: RecoveryTarget? = null
  private var session: AccountSession? = null

  private suspend fun finishDisconnect(current: AccountSession, phone: String) {
    // Only a target that is both stopped and still pending a disconnect proceeds.
    val target = recoveryTarget?.takeIf { it.stopped && it.disconnectPending } ?: return
    val hostId = target.macId
    try {
      if (target.intentId == null && !devicesLoaded) {
        readDevices(current, phone)
      }
      val intentId = disconnectIntentId(devices, target)
      // A signed intent is sent when an intent id exists and the device list is unloaded or at
      // recovery version 1. Otherwise a plain connection disconnect is used, if a connection id is
      // known.
      if (intentId != null && (!devicesLoaded || devices.connectionRecoveryVersion == 1)) {
        val proof = signed("alvefen:disconnect-intent:$hostId:$phone:$intentId")
        api.request(
            "device/disconnect",
            JSONObject().put("hostId", hostId).put("phoneId", phone).put("intentId", intentId).put("proof", proof),
            current)
      } else {
        target.connectionId?.let { connectionAction(current, "disconnect", hostId, phone, it) }
      }
    } catch (error: AccountRequestException) {
      // Rate limits and server errors leave the disconnect pending.
      if (error.status == 429 || error.status in 500..599) return
      // These statuses fall through and clear the pending flag.
      if (error.status !in setOf(404, 409, 410)) throw error
    } catch (error: IOException) {
      // Network failures also keep the disconnect pending.
      return
    }
    saveRecoveryTarget(current, target.copy(disconnectPending = false))
  }

  private suspend fun restoreCommitted(
      current: AccountSession, phone: String, mac: AccountMac, remote: DeviceConnection) {
    val target = targetFor(devices, mac, phone, remote.id)
    // WAITING is shown only when recovery is not already shown for this mac, so an existing phase
    // is kept.
    if (recovery?.macId != mac.id) {
      showRecovery(target, RecoveryPhase.WAITING)
    }
    suspendPhysicalBinding()
    if (!canRunAutomatically() || !mac.online || switchBlocked()) return
    // Before the backoff is due, only the DELAYED phase is shown.
    if (!recoveryBackoff.due(SystemClock.elapsedRealtime())) {
      showRecovery(target, RecoveryPhase.DELAYED)
      return
    }
    tryRecovery(target) {
      val binding = decodeBinding(current, phone, mac.id, remote)
      val client = RelayClient(binding)
      val snapshot = Snapshot.from(client.call("snapshot"))
      storeSelected(binding, snapshot, target) { ensureAutomatic(current) }
    }
  }

}
