/*
 * Builds approval settings from JSON.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ApprovalSettings(val current: ApprovalMode?, val options: Set<ApprovalMode>) {
    companion object {
        fun from(json: JSONObject) = ApprovalSettings(
            current = ApprovalMode.from(json.optString("current")),
            options = json.optJSONArray("options").approvalModes()
        )
    }
}
