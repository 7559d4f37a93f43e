/*
 * Outcome of a stop: cancelled ids, empty by default, plus an optional warning.
 */
package com.alvefen.mobile

data class StopReceipt(
  val cancelledIds: Set<String> = emptySet(),
  val warning: String? = null,
)
