/*
 * Stands in for the app's update channel read by updates/UpdateClient.kt and AppRelease*.kt:
 * latest.json answers 204 until the start or a test publishes a release, then the release
 * document (with minimumSupportedVersionCode when the release is required) and its file under
 * /alvefen/updates/android/files/<code>/AlveFen-android-<name>.apk, sent over downloadMs.
 */
package com.alvefen.stubs

import java.security.MessageDigest

class UpdateChannel {
    private class Release(val code: Long, val name: String, val apk: ByteArray, val required: Boolean)

    @Volatile private var release: Release? = null

    /** How long sending the release file takes (ms); 0 sends it at once. */
    @Volatile var downloadMs = 0L

    fun publish(versionCode: Long, versionName: String, apk: ByteArray, required: Boolean = false) {
        release = Release(versionCode, versionName, apk, required)
    }

    fun clear() {
        release = null
    }

    internal fun handle(path: String): Reply {
        val current = release
        val file = current?.let { "files/${it.code}/AlveFen-android-${it.name}.apk" }
        return when {
            path == "latest.json" && current == null -> Reply(204, null)
            path == "latest.json" && current != null -> Reply.json(
                200,
                mapOf(
                    "versionCode" to current.code,
                    "versionName" to current.name,
                    "size" to current.apk.size.toLong(),
                    "sha256" to MessageDigest.getInstance("SHA-256").digest(current.apk).joinToString("") { "%02x".format(it) },
                    "downloadUrl" to "/alvefen/updates/android/$file",
                    "minimumSupportedVersionCode" to current.code.takeIf { current.required },
                ),
            )
            current != null && path == file -> Reply(200, current.apk, mapOf("Content-Type" to "application/vnd.android.package-archive"), downloadMs)
            else -> Reply.json(404, mapOf("error" to "not_found"))
        }
    }
}
