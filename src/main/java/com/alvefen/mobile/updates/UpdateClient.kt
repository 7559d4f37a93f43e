/*
 * Fetches a size-capped JSON update document from the relay and downloads the APK it names into a
 * cache directory, keyed by the expected digest. Both requests go through get, which runs one
 * non-redirecting, uncached HTTP connection on the IO dispatcher and disconnects on completion or
 * cancellation. download checks bytes through release.copyVerified, then verifyPackage compares
 * package name, version and signer with installed before the file is atomically moved into place.
 */
package com.alvefen.mobile.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads from the relay's Android update channel — a single document and the
 * APKs it names — with strict bounds. A downloaded package is rejected unless
 * its hash, its exact application identity, its signer and its version
 * relation to the installed build all agree.
 */
internal class UpdateClient(private val context: Context, private val base: String) {
    /**
     * Holds staged APKs and temporary .part files; download creates it on demand and prunes
     * entries older than a day.
     */
    private val directory = File(context.cacheDir, "app-updates")

    /** This installation's package, read once — it is the verification baseline. */
    val installed: PackageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_SIGNING_CERTIFICATES,
    )

    /**
     * Returns the parsed document on 200 and null on 204; 404 and every other status, including
     * unfollowed redirects, throw IOException.
     */
    suspend fun latest(): JSONObject? = get(URI("${base.trimEnd('/')}/alvefen/updates/android/latest.json")) { connection ->
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> connection.inputStream.use { stream ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The update document is capped at 16 KiB.
                    if (bytes.size() + read > 16_384) throw IOException("更新信息过大。")
                    bytes.write(buffer, 0, read)
                }
                JSONObject(bytes.toString(Charsets.UTF_8.name()))
            }
            HttpURLConnection.HTTP_NO_CONTENT -> null
            HttpURLConnection.HTTP_NOT_FOUND -> throw IOException("此中转尚未提供应用更新。")
            else -> throw IOException("更新服务暂时不可用（${connection.responseCode}）。")
        }
    }

    /**
     * Downloads and fully verifies the release. The final filename is the
     * expected digest, so the manifest never chooses a filesystem destination.
     * Returns the staged file for the installer.
     */
    suspend fun download(release: AppRelease, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // Re-checking isDirectory after a failed mkdirs accepts a directory created meanwhile by
        // another caller.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("无法创建更新缓存。")
        }
        val output = File(directory, "${release.sha256}.apk")
        // Staged files older than one day are removed.
        val staleBefore = System.currentTimeMillis() - 86_400_000L
        // The current output is excluded so a reusable file survives, while stale .part files from
        // interrupted runs are removed; a null listing skips pruning.
        directory.listFiles()?.filter { it != output && it.lastModified() < staleBefore }?.forEach { it.delete() }
        if (output.isFile) {
            // Reuse is allowed only after the staged APK is independently proven.
            // A corrupt earlier attempt is deleted and then downloaded normally.
            try {
                // The staged file is re-read through the same copyVerified check as a download,
                // discarding output and checking cancellation on each progress callback.
                output.inputStream().use { input ->
                    release.copyVerified(input, DiscardOutput) { _ ->
                        coroutineContext.ensureActive()
                    }
                }
                verifyPackage(output, release)
                return@withContext output
            } catch (_: IOException) {
                output.delete()
            }
        }
        // Every unverified byte stays in a temporary file in the same directory
        // as the cache. Both streams close in their own blocks, and only a fully
        // package-verified sibling is moved to the content-addressed name.
        val temporary = File.createTempFile("download-", ".part", directory)
        try {
            get(release.download) { connection ->
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("无法下载此版本（${connection.responseCode}）。")
                }
                // A negative length means none was sent and the check is skipped; a header of
                // 1,000 for a release size of 1,024 fails before reading.
                if (connection.contentLengthLong >= 0L && connection.contentLengthLong != release.size) {
                    throw IOException("安装包大小与发布信息不符。")
                }
                connection.inputStream.use { input ->
                    FileOutputStream(temporary).use { out ->
                        release.copyVerified(input, out, progress)
                    }
                }
            }
            // A cancelled download stops here rather than being verified and moved.
            coroutineContext.ensureActive()
            verifyPackage(temporary, release)
            // The atomic move works because the temporary shares the directory; REPLACE_EXISTING
            // overwrites a file another download staged meanwhile.
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary is gone, so this delete only removes partial
            // files left by failures.
            temporary.delete()
        }
        return@withContext output
    }

    private fun verifyPackage(file: File, release: AppRelease) {
        val candidate = context.packageManager.getPackageArchiveInfo(
            file.path,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        // The version must equal the release and exceed the installed one: installed 41 with
        // release 42 passes, release 41 fails.
        if (candidate == null ||
            candidate.packageName != installed.packageName ||
            candidate.longVersionCode != release.code ||
            candidate.versionName != release.name ||
            candidate.longVersionCode <= installed.longVersionCode) {
            throw IOException("安装包的应用或版本与发布信息不符。")
        }
        // Signers compare as sets, ignoring order; an empty installed set is rejected so two
        // missing signer lists never match.
        val current = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        val offered = candidate.signingInfo?.apkContentsSigners?.toSet()
        if (current.isEmpty() || current != offered) throw IOException("安装包签名与当前应用不符。")
    }

    private suspend fun <T> get(uri: URI, read: (HttpURLConnection) -> T): T = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
            val connection = uri.toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 30_000
            // Identity encoding keeps the body byte-for-byte, so Content-Length is comparable with
            // release.size.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Cancellation aborts a blocked read by closing the connection.
            continuation.invokeOnCancellation { connection.disconnect() }
            // read runs synchronously inside the block, so the continuation resumes before it
            // returns; any exception from read reaches the caller through runCatching.
            continuation.resumeWith(
                runCatching {
                    try {
                        read(connection)
                    } finally {
                        connection.disconnect()
                    }
                },
            )
        }
    }
}

/** Swallows the bytes of a re-read staged file, whose copy only serves the size and digest check. */
private object DiscardOutput : OutputStream() {
    override fun write(b: Int) = Unit

    override fun write(b: ByteArray, off: Int, len: Int) = Unit
}
