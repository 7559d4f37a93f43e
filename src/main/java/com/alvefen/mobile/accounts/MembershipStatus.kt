/*
 * Builds an immutable membership snapshot from a status JSON object through from, the only entry
 * point. It holds the server time, several optional timestamps, purchase flags, offered products
 * and any pending order.
 */
package com.alvefen.mobile.accounts

import org.json.JSONObject

data class MembershipStatus(
  val serverTime: Long,
  val activeUntil: Long?,
  val appleUntil: Long?,
  val alipayUntil: Long?,
  val expiredAt: Long?,
  val nextStartsAt: Long?,
  val canPurchase: Boolean,
  val renewalEligible: Boolean,
  val products: List<MembershipProduct>,
  val pending: MembershipOrder?,
) {
  companion object {
    /**
     * Throws JSONException when days or amountFen is missing; both the product list and the
     * pending order use this.
     */
    private fun JSONObject.product(): MembershipProduct = MembershipProduct(
      getInt("days"),
      getInt("amountFen"),
    )

    // Missing or non-positive timestamps are treated as unset.
    private fun JSONObject.time(name: String): Long? =
      optLong(name).takeIf { it > 0L }

    /**
     * A missing serverTime makes getLong throw, failing the whole parse; missing boolean flags
     * read as false.
     */
    fun from(json: JSONObject): MembershipStatus {
      // A missing alipayProducts array gives an empty list, but one malformed entry throws instead
      // of being skipped.
      val products = json.optJSONArray("alipayProducts")?.let { array ->
        List(array.length()) { array.getJSONObject(it).product() }
      } ?: emptyList()
      // For checkoutUrl, JSON null, numbers and blank strings all become null, so any non-null URL
      // has content.
      return MembershipStatus(
        serverTime = json.getLong("serverTime"),
        activeUntil = json.time("activeUntil"),
        appleUntil = json.time("appleUntil"),
        alipayUntil = json.time("alipayUntil"),
        expiredAt = json.time("expiredAt"),
        nextStartsAt = json.time("nextStartsAt"),
        canPurchase = json.optBoolean("alipayPurchases"),
        renewalEligible = json.optBoolean("renewalEligible"),
        products = products,
        pending = json.optJSONObject("pendingOrder")?.let { order ->
          MembershipOrder(
            order.product(),
            (order.opt("checkoutUrl") as? String)?.takeIf { it.isNotBlank() },
          )
        },
      )
    }
  }
}
