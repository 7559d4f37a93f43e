/*
 * Builds an AccountDevices snapshot from an account JSON payload, mapping each host to an
 * AccountMac with its optional controller phone and connection, and each phone entry to an
 * AccountPhone. The connectionRecoveryVersion gates recovery data: host recoverySupported flags
 * and resumeIntent are kept only when it equals 1.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.objects
import org.json.JSONObject

/** Account-scoped Mac and phone state. */
data class AccountDevices(
  val macs: List<AccountMac> = emptyList(),
  val phones: List<AccountPhone> = emptyList(),
  val connectionRecoveryVersion: Int = 0,
  val resumeIntent: ResumeIntent? = null,
) {
  companion object {
    fun from(json: JSONObject): AccountDevices {
      // Without a hosts array the parse fails with IllegalArgumentException instead of yielding an
      // empty Mac list.
      if (json.optJSONArray("hosts") == null) {
        throw IllegalArgumentException("中继和手机的版本不匹配，请更新后再连接。")
      }
      // optInt gives 0 when the key is absent or not numeric, which turns recovery off.
      val recoveryVersion = json.optInt("connectionRecoveryVersion")
      // Example: version 2 with a host flagged recoverySupported gives false for that host and a
      // null resumeIntent.
      return AccountDevices(
        macs = json.objects("hosts").map { host ->
          AccountMac(
            id = host.getString("id"),
            name = host.getString("name"),
            online = host.optBoolean("online"),
            controller = host.optJSONObject("controller")?.let { controller ->
              AccountPhone(
                controller.getString("id"),
                controller.getString("name"),
                controller.optionalString("intentId"),
              )
            },
            connection = host.optJSONObject("connection")?.let { payload ->
              val state = when (payload.optString("state")) {
                "pending" -> DeviceConnectionState.PENDING
                "active" -> DeviceConnectionState.ACTIVE
                else -> null
              } ?: return@let null
              // Only pending and active map to a state; any other value makes the connection null
              // instead of failing the parse.
              DeviceConnection(
                payload.getString("id"),
                state,
                payload.optJSONObject("envelope"),
              )
            },
            recoverySupported =
              recoveryVersion == 1 &&
                host.optBoolean("recoverySupported"),
          )
        },
        phones = json.objects("phones").map { phone ->
          AccountPhone(phone.getString("id"), phone.getString("name"))
        },
        connectionRecoveryVersion = recoveryVersion,
        resumeIntent = json.optJSONObject("resumeIntent")
          ?.takeIf { recoveryVersion == 1 }
          ?.let { payload ->
          val intentId = payload.optionalString("id") ?: return@let null
          // A resume intent lacking its id or hostId becomes null.
          val hostId = payload.optionalString("hostId") ?: return@let null
          ResumeIntent(intentId, hostId)
        },
      )
    }
  }
}
