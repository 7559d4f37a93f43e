/*
 * One Mac as the account sees it, with its controller and connection.
 */
package com.alvefen.mobile.accounts

data class AccountMac(
  val id: String,
  val name: String,
  val online: Boolean,
  val controller: AccountPhone?,
  val connection: DeviceConnection?,
  val recoverySupported: Boolean = false,
) {
  fun activeConnectionFor(phoneId: String) =
    connection?.takeIf {
      // A pending connection, or one held by another phone, gives null.
      controller?.id == phoneId &&
        it.state == DeviceConnectionState.ACTIVE
    }
}
