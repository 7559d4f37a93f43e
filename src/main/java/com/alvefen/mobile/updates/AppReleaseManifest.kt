/*
 * Wraps a parsed release with an optional minimum supported version code, which is read only when
 * the key exists and is capped at the release's own code. requiresUpdate is false when no minimum
 * is set.
 */
package com.alvefen.mobile.updates

import org.json.JSONObject

data class AppReleaseManifest(
    val release: AppRelease,
    val minimumSupportedVersionCode: Long?,
) {
    fun requiresUpdate(installed: Long): Boolean =
        minimumSupportedVersionCode?.let { installed < it } == true

    companion object {
        fun parse(base: String, data: JSONObject): AppReleaseManifest {
            val release = AppRelease.parse(base, data)
            return AppReleaseManifest(
                release = release,
                minimumSupportedVersionCode = data
                    .takeIf { it.has("minimumSupportedVersionCode") }
                    ?.releaseInteger("minimumSupportedVersionCode", release.code),
            )
        }
    }
}
