/*
 * Builds one file's diff patch from a JSON object, mapping the wire kind string to an enum value
 * and each hunk through FileDiffHunk.from.
 */
package com.alvefen.mobile

import org.json.JSONException
import org.json.JSONObject

internal data class FileDiffPatch(
    val kind: FileDiffPatchKind,
    val oldPath: String?,
    val hunks: List<FileDiffHunk>
) {
    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): FileDiffPatch =
            FileDiffPatch(
                kind = json.getString("kind").let { kind ->
                    FileDiffPatchKind.entries.first {
                        it.wire == kind
                    }
                },
                oldPath = json.opt("oldPath") as? String,
                hunks = json.getJSONArray("hunks").let { hunks ->
                    List(hunks.length()) {
                        FileDiffHunk.from(hunks.getJSONObject(it))
                    }
                }
            )
    }
}
