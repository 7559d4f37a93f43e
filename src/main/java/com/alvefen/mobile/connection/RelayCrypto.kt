/*
 * Encrypts and decrypts relay frames with AES-GCM, packing each as a JSON envelope of id,
 * base64url nonce and ciphertext. seal and open both build their cipher through the private
 * helper, which binds the binding's room, the frame id and the direction as additional
 * authenticated data, so opening with a different id or direction fails authentication.
 */
package com.alvefen.mobile.connection

import com.alvefen.shared.MobileRules
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal object RelayCrypto {
    private val random = SecureRandom()

    fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun decode(value: String) = Base64.getUrlDecoder().decode(value)

    /**
     * The nonce defaults to 12 fresh random bytes per call; a supplied nonce must never repeat
     * under the same key.
     */
    fun seal(
        binding: Binding,
        id: String,
        direction: String,
        plaintext: String,
        nonce: ByteArray = ByteArray(12).also(random::nextBytes),
    ): JSONObject {
        val cipher = cipher(Cipher.ENCRYPT_MODE, binding, id, direction, nonce)
        val data = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("id", id)
            .put("iv", encode(nonce))
            .put("data", encode(data))
    }

    fun open(binding: Binding, id: String, direction: String, envelope: JSONObject): String {
        // The id is compared before decryption so a mismatched envelope fails with its own
        // message.
        require(envelope.getString("id") == id) { "响应与请求不匹配。" }
        val nonce = decode(envelope.getString("iv"))
        require(nonce.size == 12) { "响应格式有误。" }
        val cipher = cipher(Cipher.DECRYPT_MODE, binding, id, direction, nonce)
        return cipher.doFinal(decode(envelope.getString("data"))).toString(Charsets.UTF_8)
    }

    private fun cipher(mode: Int, binding: Binding, id: String, direction: String, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag means doFinal appends 16 tag bytes when sealing and checks them when
            // opening.
            init(mode, SecretKeySpec(binding.key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(MobileRules.frameContext(binding.room, id, direction).toByteArray(Charsets.UTF_8))
        }
}
