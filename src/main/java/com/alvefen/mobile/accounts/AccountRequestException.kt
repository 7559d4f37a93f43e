/*
 * Carries a failed account request's status, optional error code and optional retry delay in
 * seconds.
 */
package com.alvefen.mobile.accounts

class AccountRequestException(
  val status: Int,
  val code: String?,
  message: String,
  val retryAfterSeconds: Int? = null,
) : Exception(message)
