/*
 * Pairs a turn id with a file path to pick one diff.
 */
package com.alvefen.mobile.conversations

internal data class FileDiffSelection(val turnId: String, val path: String)
