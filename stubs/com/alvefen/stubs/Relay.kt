/*
 * Stands in for the relay behind connection/RelayClient.kt and RelayCrypto.kt: the rooms that the
 * account stand-in opens for each connection. It checks the room token, opens each AES-256-GCM
 * request envelope {id, iv, data} with the binding key and AAD "alvefen:1:<room>:<id>:request",
 * hands {device, method, params} to the stand-in computer and seals its answer with
 * "...:response" as {ok, result} or {ok:false, error, errorCode}. An unknown room answers 404, a
 * closed one 410, a wrong token 401. Gated methods answer membership_required while the room's
 * account is unpaid.
 */
package com.alvefen.stubs

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Relay internal constructor(
    private val computer: Computer,
    private val paid: (String) -> Boolean,
) {
    private class Room(val token: String, val key: ByteArray, val accountId: String, val phoneId: String) {
        @Volatile var closed = false
    }

    private val rooms = java.util.concurrent.ConcurrentHashMap<String, Room>()

    internal fun open(room: String, token: String, key: ByteArray, accountId: String, phoneId: String, hostId: String) {
        require(hostId == Computer.HOST_ID)
        rooms[room] = Room(token, key, accountId, phoneId)
    }

    internal fun close(room: String) {
        rooms[room]?.closed = true
    }

    internal fun handle(path: String, bytes: ByteArray, header: (String) -> String?): Reply {
        val parts = path.split('/')
        if (parts.size != 2 || parts[1] !in setOf("rpc", "activity", "upload")) return Reply.json(404, mapOf("error" to "not_found"))
        val name = parts[0]
        val room = rooms[name] ?: return Reply.json(404, mapOf("error" to "room_not_found"))
        if (room.closed) return Reply.json(410, mapOf("error" to "room_closed"))
        if (header("Authorization") != "Bearer ${room.token}") return Reply.json(401, mapOf("error" to "unauthorized"))
        val envelope = Json.obj(bytes.toString(Charsets.UTF_8))
        val id = envelope.string("id") ?: return Reply.json(400, mapOf("error" to "invalid_envelope"))
        val request = try {
            Json.obj(crypt(Cipher.DECRYPT_MODE, room.key, name, id, "request", decode(envelope.string("iv").orEmpty()), decode(envelope.string("data").orEmpty()))
                .toString(Charsets.UTF_8))
        } catch (error: Exception) {
            return Reply.json(400, mapOf("error" to "invalid_envelope"))
        }
        if (request["device"] != room.phoneId) return Reply.json(403, mapOf("error" to "wrong_device"))
        val method = request.string("method").orEmpty()
        val answer = try {
            if (method in gated && !paid(room.accountId)) {
                throw Rejected("会员已到期，续费后即可继续使用。", "membership_required")
            }
            mapOf("ok" to true, "result" to computer.call(method, request.map("params").orEmpty(), id))
        } catch (rejected: Rejected) {
            mapOf("ok" to false, "error" to rejected.message, "errorCode" to rejected.code)
        }
        val nonce = ByteArray(12).also(random::nextBytes)
        val sealed = crypt(Cipher.ENCRYPT_MODE, room.key, name, id, "response", nonce, Json.write(answer).toByteArray(Charsets.UTF_8))
        return Reply.json(200, mapOf("id" to id, "iv" to encode(nonce), "data" to encode(sealed)))
    }

    companion object {
        /** Methods that make the computer's agents work: refused while the account is unpaid. */
        val gated = setOf("send", "sendQueuedNow", "decision")

        private val random = SecureRandom()

        fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

        private fun crypt(mode: Int, key: ByteArray, room: String, id: String, direction: String, nonce: ByteArray, input: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD("alvefen:1:$room:$id:$direction".toByteArray(Charsets.UTF_8))
                doFinal(input)
            }
    }
}

/** A refusal by the computer: the app reads error and errorCode. */
internal class Rejected(message: String, val code: String? = null) : Exception(message)
