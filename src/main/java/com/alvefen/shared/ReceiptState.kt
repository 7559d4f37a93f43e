/*
 * Maps each receipt state to the status string queueReceipt matches.
 */
package com.alvefen.shared

/** Queue and prompt receipt states with their wire values. */
enum class ReceiptState(val wire: String) {
    QUEUED("queued"), RECEIVED("received"), UNCONFIRMED("unconfirmed"), FAILED("failed")
}
