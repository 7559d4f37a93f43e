/*
 * Holds an optional model and effort selection and writes the ones that are set into JSON.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class ModelChoice(
    val model: String?,
    val effort: String?,
) {
    val isExplicit: Boolean
        get() = model != null || effort != null

    /**
     * Mutates and returns the passed object; null fields add no key and leave any existing key
     * untouched.
     */
    fun putIn(json: JSONObject): JSONObject {
        model?.let { json.put("model", it) }
        effort?.let { json.put("effort", it) }
        return json
    }
}
