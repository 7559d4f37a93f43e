/*
 * Records a changed file path with optional added and deleted counts.
 */
package com.alvefen.mobile

data class TimelineFile(
  val path: String,
  val additions: Long?,
  val deletions: Long?,
)
