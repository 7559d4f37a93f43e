/*
 * Account profile with a masked identity for display and a JSON round trip.
 */
package com.alvefen.mobile.accounts

import org.json.JSONObject

data class AlveFenAccount(val id: String, val email: String?, val phone: String?, val hasPassword: Boolean) {
    val maskedIdentity: String get() = email?.let { "${it.take(1)}***@${it.substringAfterLast('@')}" }
        ?: phone?.let { "${it.take(3)}****${it.takeLast(4)}" } ?: "当前账号"

    fun toJson(): JSONObject = JSONObject().put("id", id).put("email", email).put("phone", phone).put("hasPassword", hasPassword)

    companion object {
        // hasPassword defaults to false when the key is absent.
        fun from(json: JSONObject): AlveFenAccount = AlveFenAccount(
            json.getString("id"), json.optionalString("email"), json.optionalString("phone"), json.optBoolean("hasPassword"),
        )
    }
}
