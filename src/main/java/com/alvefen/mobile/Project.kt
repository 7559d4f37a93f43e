/*
 * Holds a project entry built from JSON.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class Project(
    val id: String,
    val name: String,
    val path: String,
    val readOnly: Boolean,
    val available: Boolean = true
) {
    companion object {
        /**
         * getString throws JSONException when id is missing; an absent path becomes an empty
         * string, readOnly becomes false and available becomes true.
         */
        fun from(json: JSONObject): Project = Project(
            id = json.getString("id"),
            name = json.optString("name", "未命名项目"),
            path = json.optString("path"),
            readOnly = json.optBoolean("readOnly"),
            available = json.optBoolean("available", true)
        )
    }
}
