/*
 * Holds a session token, account, origin and optional device operation, and round-trips them
 * through JSON; withOperation returns a copy with the operation replaced or cleared.
 */
package com.alvefen.mobile.accounts

import org.json.JSONException
import org.json.JSONObject

class AccountSession(
  val token: String,
  val account: AlveFenAccount,
  val origin: String,
  val operation: DeviceOperation? = null,
) {
  fun withOperation(operation: DeviceOperation?) =
    AccountSession(token, account, origin, operation)

  /**
   * A null operation makes org.json drop the deviceOperation key, so from reads it back as null.
   */
  @Throws(JSONException::class)
  fun toJson(): JSONObject = JSONObject()
    .put("token", token)
    .put("account", account.toJson())
    .put("origin", origin)
    .put("deviceOperation", operation?.toJson())

  companion object {
    // Missing token, account or origin makes the get calls throw JSONException.
    fun from(json: JSONObject) = AccountSession(
      token = json.getString("token"),
      account = AlveFenAccount.from(json.getJSONObject("account")),
      origin = json.getString("origin"),
      operation = json.optJSONObject("deviceOperation")
        ?.let(DeviceOperation::from),
    )
  }
}
