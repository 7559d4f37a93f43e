/*
 * Holds one session's listing data; optional fields default to null, and archived defaults to
 * false.
 */
package com.alvefen.mobile

data class SessionSummary(
  val ref: SessionRef,
  val projectId: String,
  val title: String,
  val status: Status,
  val canSend: Boolean,
  val completedAt: Long?,
  val createdAtMs: Long? = null,
  val updatedAtMs: Long? = null,
  val archived: Boolean = false,
  val profile: String? = null,
  val canArchive: Boolean? = null,
  val lastMessageAtMs: Long? = null,
)
