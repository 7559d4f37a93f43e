/*
 * Waits for a computer's connection to become usable and confirms it with the account service.
 * confirmCommit sends a signed "connected" action through connectionAction, which signs a message
 * built from the action and ids on the IO dispatcher and posts it with api. If that request fails,
 * confirmCommit checks the device list to see whether the commit took effect anyway.
 * awaitCandidate polls the device list until the connection carries an envelope, decodes it into a
 * Binding and fetches a relay snapshot.
 */
package com.alvefen.mobile.accounts

import android.content.Context
import com.alvefen.mobile.Snapshot
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayUnavailable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file is an excerpt of AccountController: it holds the part that waits for a
// device to come online, commits a connection and signs the connection proof.
// Members used here but declared in other parts:
//   fun getDevices(): AccountDevices
//   suspend fun readDevices(current: AccountSession, phone: String): AccountDevices
class AccountController(
    context: Context,
    private val defaultAccountUrl: String,
) {
    internal val api: AccountApi
    private lateinit var session: AccountSession

    suspend fun confirmCommit(
        current: AccountSession,
        macId: String,
        phone: String,
        id: String,
    ): String {
        // Holds the latest request failure, so it can be rethrown after both attempts.
        var last: Exception? = null
        repeat(2) {
            try {
                return optionalString(connectionAction(current, "connected", macId, phone, id), "resumeIntentId")
            } catch (exc: Exception) {
                // Cancellation is rethrown so the coroutine stops rather than counting it as a
                // failed attempt.
                if (exc is CancellationException) throw exc
                last = exc
            }
            // A failed request may still have committed on the server; if the mac's active
            // connection for this phone already has this id, the intent id is taken from that
            // observed state.
            val observed = try {
                readDevices(current, phone).macs
                    .firstOrNull { mac -> mac.id == macId && mac.activeConnectionFor(phone)?.id == id }
            } catch (exc: Exception) {
                if (exc is CancellationException) throw exc
                null
            }
            if (observed != null) {
                return targetFor(getDevices(), observed, phone, id).intentId
            }
            val exc = last
            // Client errors (400–499) are rethrown at once, while other failures get a second
            // attempt.
            if (exc is AccountRequestException && exc.status in 400..499) throw exc
        }
        throw last ?: IllegalArgumentException("Required value was null.")
    }

    private suspend fun awaitCandidate(
        current: AccountSession,
        phone: String,
        macId: String,
        id: String,
    ): Pair<Binding, Snapshot> {
        // Loops until a snapshot succeeds or a check throws: a removed mac, a changed connection
        // id or an offline mac each end the wait with a message.
        while (true) {
            val mac = readDevices(current, phone).macs.firstOrNull { it.id == macId }
                ?: throw DeviceActionException("这台电脑已从账户移除。")
            val connection = mac.connection
            if (connection == null || connection.id != id) throw DeviceActionException("这次连接已失效，请重试。")
            if (!mac.online) throw DeviceActionException("这台电脑已离线。")
            if (connection.envelope != null) {
                val binding = decodeBinding(current, phone, macId, connection)
                try {
                    return binding to Snapshot.from(RelayClient(binding).call("snapshot"))
                } catch (exc: RelayUnavailable) {
                    // Statuses 401, 403 and 410 end the wait; other relay statuses and IO errors
                    // fall through to the 750 ms delay and poll again.
                    if (exc.status in setOf(401, 403, 410)) throw exc
                } catch (exc: IOException) {
                    // Retried after the delay below.
                }
            }
            delay(750)
        }
    }

    private suspend fun decodeBinding(
        current: AccountSession,
        phone: String,
        macId: String,
        connection: DeviceConnection,
    ): Binding = withContext(Dispatchers.IO) {
        decodeEnvelope(current, phone, macId, connection)
    }

    private suspend fun connectionAction(
        current: AccountSession,
        action: String,
        macId: String,
        phone: String,
        id: String,
        beforeSend: () -> Unit = {},
    ): JSONObject {
        // The proof binds action and all ids, e.g. "alvefen:connected:m1:p1:c1".
        val proof = signed("alvefen:$action:$macId:$phone:$id")
        // beforeSend runs after signing and before the request is sent.
        beforeSend()
        val body = JSONObject()
            .put("hostId", macId)
            .put("phoneId", phone)
            .put("connectionId", id)
            .put("proof", proof)
        return api.request("device/$action", body, current)
    }

    private suspend fun signed(message: String): String = withContext(Dispatchers.IO) {
        PhoneIdentity.sign(message)
    }

}
