/*
 * Parses a queue receipt from JSON, mapping the status string through MobileDelivery.queueReceipt.
 */
package com.alvefen.mobile

import com.alvefen.shared.MobileDelivery
import com.alvefen.shared.ReceiptState
import org.json.JSONObject

data class QueueReceipt(
    val id: String,
    val status: ReceiptState,
    val canEdit: Boolean = false,
    val error: String? = null
) {
    companion object {
        /**
         * Returns null instead of throwing when id is missing, not a string or blank, or when
         * queueReceipt returns null.
         */
        fun from(json: JSONObject): QueueReceipt? {
            val id = json.opt("id") as? String ?: return null
            if (id.isBlank()) return null
            val status = MobileDelivery.queueReceipt(id, id, json.optString("status")) ?: return null
            return QueueReceipt(
                id = id,
                status = status,
                canEdit = json.opt("canEdit") == true,
                error = (json.opt("error") as? String)?.takeUnless(String::isBlank)
            )
        }
    }
}
