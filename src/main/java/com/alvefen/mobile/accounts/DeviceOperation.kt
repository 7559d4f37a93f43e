/*
 * Describes a pending device operation, a logout when claim is null and a claim otherwise, which
 * round-trips through toJson and from and builds a signed request body.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.connection.RelayCrypto
import java.security.MessageDigest
import org.json.JSONObject

data class DeviceOperation(val id: String, val claim: String? = null) {
    /**
     * Rejects a blank id and a present but blank claim; a null claim passes because null != false
     * is true.
     */
    init { require(id.isNotBlank() && claim?.isNotBlank() != false) }

    val path: String get() = if (claim == null) "device/logout" else "device/claim"

    /**
     * org.json drops the claim key when claim is null, so a logout serializes without it.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("path", path).put("claim", claim)

    fun requestBody(token: String, name: String, publicKey: () -> String, sign: (String) -> String): JSONObject {
        val body = JSONObject().put("id", id).put("role", "phone").put("platform", "android")
        return if (claim != null) {
            body.put("claim", claim).put("name", name).put("publicKey", publicKey())
                .put("proof", sign("alvefen:device:claim:android:$id:$claim"))
        } else {
            // Logout proof signs a hash of the token rather than the token itself.
            val tokenHash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
            body.put("proof", sign("alvefen:device:logout:android:$id:${RelayCrypto.encode(tokenHash)}"))
        }
    }

    companion object {
        /**
         * An unknown path throws, and a claim path without a claim key fails in getString.
         */
        fun from(json: JSONObject): DeviceOperation {
            val id = json.getString("id")
            val path = json.getString("path")
            return when (path) {
                "device/logout" -> DeviceOperation(id)
                "device/claim" -> DeviceOperation(id, json.getString("claim"))
                else -> throw IllegalStateException("无法读取待确认的设备操作。")
            }
        }
    }
}
