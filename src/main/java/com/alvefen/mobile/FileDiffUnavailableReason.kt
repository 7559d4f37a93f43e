/*
 * Reasons a diff is unavailable, each paired with its response string.
 */
package com.alvefen.mobile

internal enum class FileDiffUnavailableReason(val wire: String) {
    MISSING("missing"),
    BINARY("binary"),
    TOO_LARGE("tooLarge"),
    RESTRICTED("restricted")
}
