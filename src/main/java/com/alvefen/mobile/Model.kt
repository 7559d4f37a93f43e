/*
 * Holds a model's id, display name and effort options, parsed from a JSON object.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class Model(
    val id: String,
    val name: String,
    val efforts: List<String>,
) {
    companion object {
        fun from(json: JSONObject): Model =
            Model(
                id = json.getString("id"),
                name = json.optString("name", json.getString("id")),
                efforts = json.optJSONArray("efforts").strings(),
            )
    }
}
