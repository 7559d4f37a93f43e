/*
 * Validates a JSON release record into an AppRelease, checking formats and ranges, tying the
 * download path to the version, and lowercasing the digest. copyVerified later streams the
 * download to an output while hashing it, reports whole-percent progress and rejects any copy
 * whose length or SHA-256 differs.
 */
package com.alvefen.mobile.updates

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

data class AppRelease(
    val code: Long,
    val name: String,
    val size: Long,
    val sha256: String,
    val download: URI,
) {
    /**
     * Bytes are written to output before the final check, so callers must discard the output if
     * this throws.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        onProgress: (Int) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var copied = 0L
        var lastProgress = -1
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            // This check runs before the write, so an oversized stream stops without writing the
            // excess chunk.
            if (copied > size) throw IOException("安装包大小与发布信息不符。")
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            // Copied never exceeds size, and size is at least 1, so this stays between 0 and 100;
            // for example, 50 of 200 bytes gives 25.
            val progress = (copied * 100 / size).toInt()
            if (progress != lastProgress) {
                onProgress(progress)
                lastProgress = progress
            }
        }
        // toHex yields lowercase, which matches the digest that parse stores.
        if (copied != size || digest.digest().toHex() != sha256) {
            throw IOException("安装包校验失败，请重新下载。")
        }
    }

    companion object {
        private val versionName = Regex("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}")
        private val digestFormat = Regex("[0-9a-fA-F]{64}")

        fun parse(base: String, data: JSONObject): AppRelease {
            // versionCode must be from 1 to Int.MAX_VALUE, and size must be at most 256 MiB.
            val code = data.releaseInteger("versionCode", Int.MAX_VALUE.toLong())
            val size = data.releaseInteger("size", 256L * 1024L * 1024L)
            val name = (data.opt("versionName") as? String)
                ?.takeIf(versionName::matches)
                ?: throw IllegalArgumentException("发布版本名称无效。")
            val digest = (data.opt("sha256") as? String)
                ?.takeIf(digestFormat::matches)
                ?: throw IllegalArgumentException("发布文件摘要无效。")
            // Only the expected path for this exact version's APK is accepted.
            val download = (data.opt("downloadUrl") as? String)
                ?.takeIf { it == "/alvefen/updates/android/files/$code/AlveFen-android-$name.apk" }
                ?: throw IllegalArgumentException("发布文件地址无效。")
            return AppRelease(
                code = code,
                name = name,
                size = size,
                sha256 = digest.lowercase(),
                download = URI(base).resolve(download),
            )
        }
    }
}

/**
 * Only Int or Long JSON values pass, so doubles and numeric strings are rejected, and the number
 * must lie between 1 and limit.
 */
internal fun JSONObject.releaseInteger(field: String, limit: Long): Long {
    val value = opt(field)
    if (value !is Long && value !is Int) {
        throw IllegalArgumentException("发布信息缺少有效的 $field。")
    }
    val number = (value as Number).toLong()
    if (number !in 1L..limit) throw IllegalArgumentException("发布信息中的 $field 超出范围。")
    return number
}

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * With installed 10, latest 12 and seen 12, this gives false, since the badge needs a version
 * newer than both.
 */
fun hasUpdateBadge(
    installed: Long,
    latest: Long,
    seen: Long,
): Boolean = latest > installed && latest > seen
