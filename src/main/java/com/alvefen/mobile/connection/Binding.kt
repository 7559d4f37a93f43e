/*
 * Parses, checks and writes relay bindings, and attaches an account session to them. fromPayload
 * accepts only a version-1 JSON credential and stores a normalized URL. toPayload writes back
 * everything except the device and account. forAccount and sessionTokenFor tie the session to that
 * exact URL.
 */
package com.alvefen.mobile.connection

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/** A relay binding: endpoint URL, room, room token and the 32-byte key. */
data class Binding(
    val url: String,
    val room: String,
    val token: String,
    val key: ByteArray,
    val device: String,
    val accountConnection: AccountConnection? = null,
) {
    /**
     * Hashes url and room joined by a newline, so the same endpoint and room always give the same
     * id whatever the token or key.
     */
    val pairingId: String = run {
        val digest = MessageDigest.getInstance("SHA-256").digest(("$url\n$room").toByteArray(Charsets.UTF_8))
        RelayCrypto.encode(digest)
    }
    val host: String get() = URI(url).host

    fun toPayload(): JSONObject = JSONObject()
        .put("v", 1).put("url", url).put("room", room).put("token", token)
        .put("key", RelayCrypto.encode(key))

    fun forAccount(
        accountId: String,
        macId: String,
        sessionToken: String,
        origin: String,
        connectionId: String? = null,
    ): Binding {
        require(url == origin) { "连接地址与账户服务不一致。" }
        return copy(accountConnection = AccountConnection(accountId, macId, sessionToken, origin, connectionId))
    }

    /**
     * Null when no account is attached or its origin differs.
     */
    fun sessionTokenFor(origin: String) = accountConnection?.takeIf { it.origin == origin }?.sessionToken

    companion object {
        private val roomPattern = Regex("[A-Za-z0-9_-]{1,160}")
        private val loopback = setOf("localhost", "127.0.0.1")

        fun fromPayload(value: String, device: String): Binding {
            // Caps the size before any JSON parsing.
            if (value.length > 8192) throw IllegalArgumentException("连接凭据过长。")
            val data = JSONObject(value.trim())
            if (data.optInt("v") != 1) throw IllegalArgumentException("这个连接凭据版本无法使用。")
            val url = URI(data.getString("url"))
            if (url.host == null || url.rawUserInfo != null || url.rawQuery != null ||
                url.rawFragment != null || url.rawPath.isNotEmpty() && url.rawPath != "/"
            ) throw IllegalArgumentException("连接地址格式有误。")
            // Plain HTTP is allowed only for localhost or 127.0.0.1.
            if (url.scheme != "https" && !(url.scheme == "http" && url.host in loopback)) {
                throw IllegalArgumentException("连接地址需要使用 HTTPS。")
            }
            val room = data.getString("room")
            val roomToken = data.getString("token")
            val key = RelayCrypto.decode(data.getString("key"))
            // The token must be 1 to 4096 printable ASCII characters with no spaces, and the key
            // must decode to exactly 32 bytes.
            if (!roomPattern.matches(room) || roomToken.length !in 1..4096 || roomToken.any { it < '!' || it > '~' } || key.size != 32) {
                throw IllegalArgumentException("连接凭据缺少必要信息。")
            }
            return Binding(url.toASCIIString().trimEnd('/'), room, roomToken, key, device)
        }
    }
}
