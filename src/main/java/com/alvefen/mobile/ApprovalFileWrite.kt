/*
 * Finds the file an approval would write, preferring the fileWrite metadata path and falling back
 * to parsing the detail text. A path with no inline content means the content must be loaded
 * separately, and a null path means no usable write was found.
 */
package com.alvefen.mobile

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

data class ApprovalFileWrite(
    val path: String?,
    val legacyContent: String? = null
) {
    val isSvg: Boolean
        get() = path?.endsWith(".svg", ignoreCase = true) == true
    val loadsContent: Boolean
        get() = path != null && legacyContent == null

    companion object {
        /**
         * Only a non-blank string counts; numbers, null or blank text give null.
         */
        private fun stringPath(json: JSONObject, key: String): String? = (json.opt(key) as? String)?.takeIf { it.isNotBlank() }

        fun from(approval: JSONObject, detail: String): ApprovalFileWrite {
            approval.optJSONObject("fileWrite")?.let { metadata ->
                stringPath(metadata, "path")?.let {
                    return ApprovalFileWrite(it)
                }
            }
            // Detail must look like a single braced object with no NUL, because NUL is what the
            // end-of-input check below looks for.
            if (!detail.startsWith('{') || !detail.endsWith('}') || '\u0000' in detail) {
                return ApprovalFileWrite(null)
            }

            // Older servers send the write as a single JSON object in the detail text.
            val legacy = try {
                val tokener = JSONTokener(detail)
                val value = tokener.nextValue() as? JSONObject
                // nextClean returns NUL only at end of input, so trailing text rejects the whole
                // value; "{}{}" stops at the second brace.
                if (value == null || tokener.nextClean() != '\u0000') null else value
            } catch (e: JSONException) {
                null
            }
            val path = legacy?.let { stringPath(it, "file_path") }
            val content = legacy?.opt("content") as? String
            // Both a path and string content are needed, or nothing is returned.
            return if (path != null && content != null) {
                ApprovalFileWrite(path = path, legacyContent = content)
            } else {
                ApprovalFileWrite(null)
            }
        }
    }
}
