/*
 * Parses a file diff response into either a list of patches or a reason the diff is unavailable,
 * chosen by the status field. Any other status throws IllegalArgumentException.
 */
package com.alvefen.mobile

import org.json.JSONObject

internal sealed interface FileDiffResult {
    data class Available(
        val patches: List<FileDiffPatch>,
        val truncated: Boolean,
        val incomplete: Boolean
    ) : FileDiffResult {
        /**
         * Writes each hunk header and then its lines' marked text, across all patches in order,
         * joined by newlines. An empty patch list gives an empty string.
         */
        fun copyText(): String =
            patches
                .flatMap { patch ->
                    patch.hunks.flatMap { hunk ->
                        listOf(hunk.header) + hunk.lines.map { it.markedText }
                    }
                }
                .joinToString("\n")
    }

    data class Unavailable(
        val reason: FileDiffUnavailableReason
    ) : FileDiffResult

    companion object {
        fun from(json: JSONObject): FileDiffResult =
            when (json.getString("status")) {
                "available" -> Available(
                    patches = json.getJSONArray("patches").let { patches ->
                        List(patches.length()) {
                            FileDiffPatch.from(patches.getJSONObject(it))
                        }
                    },
                    truncated = json.opt("truncated") == true,
                    incomplete = json.opt("incomplete") == true
                )
                "unavailable" -> Unavailable(
                    json.optString("reason").let { reason ->
                        FileDiffUnavailableReason.entries.firstOrNull {
                            it.wire == reason
                        }
                    } ?: FileDiffUnavailableReason.MISSING
                )
                else -> throw IllegalArgumentException("Invalid file diff status")
            }
    }
}
