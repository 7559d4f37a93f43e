/*
 * Parses fetched write content for an approval.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ApprovalWriteContent(val content: String, val truncated: Boolean = false) {
    companion object {
        fun from(json: JSONObject): ApprovalWriteContent {
            val content = json.opt("content") as? String
            val truncated = json.opt("truncated") as? Boolean
            // Content must be a string, truncated must be a boolean, and the UTF-8 size must be at
            // most 65,536 bytes; 70,000 bytes fails require.
            require(content != null && truncated != null && content.toByteArray().size <= 64 * 1024)
            return ApprovalWriteContent(content, truncated)
        }
    }
}
