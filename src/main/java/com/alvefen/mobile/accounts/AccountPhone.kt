/*
 * AccountDevices fills intentId only for controller phones; phone-list entries keep null.
 */
package com.alvefen.mobile.accounts

data class AccountPhone(
  val id: String,
  val name: String,
  val intentId: String? = null,
)
