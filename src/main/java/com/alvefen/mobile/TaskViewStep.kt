/*
 * Pairs a ProcessStep with an optional timestamp in milliseconds.
 */
package com.alvefen.mobile

data class TaskViewStep(val step: ProcessStep, val timestampMs: Long?)
