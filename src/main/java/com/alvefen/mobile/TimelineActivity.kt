/*
 * Holds one timeline activity: required id, kind and title, with optional text, state, result,
 * ordering and timestamp.
 */
package com.alvefen.mobile

data class TimelineActivity(
  val id: String,
  val kind: String,
  val title: String,
  val text: String?,
  val summary: String? = null,
  val state: String? = null,
  val result: String? = null,
  val detail: String? = null,
  val activityOrder: Long? = null,
  val timestampMs: Long? = null,
)
