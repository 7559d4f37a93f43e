/*
 * Rules under J15 and the J1 lock: what the release document must say, how the copy is checked
 * against it, which staged APK may reach the installer, and how a required release keeps the app
 * locked across a restart without the channel.
 */
package com.alvefen.mobile.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvefen.stubs.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Runs on Robolectric, whose shadows let the tests set package and signing data; JUnit builds a
 * new instance per test, so each test starts its own server here and stop() ends it.
 */
@RunWith(AndroidJUnit4::class)
class UpdateRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer().start()
    /**
     * Bytes 0, 1, 2 and so on, wrapping past 127 (index 200 becomes -56); only the length and
     * digest matter to the tests.
     */
    private val apk = ByteArray(1_000) { it.toByte() }
    /**
     * Lower-case hex digest of 64 characters; the document sends it upper-case, and the first test
     * expects parse to return this lower-case form.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @After
    fun stop() {
        // runCatching keeps a failing stop from failing the test, because the offline test has
        // already stopped the server itself.
        runCatching { stub.stop() }
    }

    /**
     * The defaults form a release the tests accept; code and size are Any so a test can send a
     * string or an out-of-range number. The download path names 94 and 0.2.29 whatever the
     * arguments are.
     */
    private fun document(code: Any = 94L, name: String = "0.2.29", size: Any = apk.size.toLong(), digest: String = sha.uppercase()) = JSONObject()
        .put("versionCode", code)
        .put("versionName", name)
        .put("size", size)
        .put("sha256", digest)
        .put("downloadUrl", "/alvefen/updates/android/files/94/AlveFen-android-0.2.29.apk")

    /**
     * True for any exception from parse, so these checks cannot tell one rejection cause from
     * another.
     */
    private fun rejects(data: JSONObject) = runCatching { AppReleaseManifest.parse(stub.origin, data) }.isFailure

    @Test
    fun releaseDocumentIsBoundToItsVersionAndLimits() {
        val manifest = AppReleaseManifest.parse(stub.origin, document().put("minimumSupportedVersionCode", 94L))
        assertEquals(sha, manifest.release.sha256)
        assertEquals("${stub.origin}/alvefen/updates/android/files/94/AlveFen-android-0.2.29.apk", manifest.release.download.toString())
        // With the minimum at 94, an installed 93 must update and an installed 94 need not.
        assertTrue(manifest.requiresUpdate(93))
        assertFalse(manifest.requiresUpdate(94))
        assertTrue(rejects(document(name = "0.2.30")))
        // The right number sent as a JSON string must still be refused.
        assertTrue(rejects(document(code = "94")))
        // One byte past 256 MiB, which is 268,435,457 bytes.
        assertTrue(rejects(document(size = 256L * 1024 * 1024 + 1)))
        assertTrue(rejects(document(digest = sha.drop(1))))
        // A minimum above the release's own code of 94 is refused.
        assertTrue(rejects(document().put("minimumSupportedVersionCode", 95L)))
    }

    @Test
    fun copyStopsAtTheSizeAndChecksTheDigest() {
        val release = AppReleaseManifest.parse(stub.origin, document()).release
        val progress = mutableListOf<Int>()
        release.copyVerified(ByteArrayInputStream(apk), ByteArrayOutputStream(), progress::add)
        assertEquals(100, progress.last())
        val longer = ByteArrayOutputStream()
        // apk + 1 appends one byte, giving 1,001 bytes against the declared 1,000; the test also
        // expects the output to stay empty after the failure.
        val error = runCatching { release.copyVerified(ByteArrayInputStream(apk + 1), longer) {} }.exceptionOrNull()
        assertEquals("安装包大小与发布信息不符。", error?.message)
        assertEquals(0, longer.size())
        // Byte 10 changes from 10 to 99, so the size still matches and only the digest check can
        // catch it.
        val altered = apk.copyOf().also { it[10] = 99 }
        val wrong = runCatching { release.copyVerified(ByteArrayInputStream(altered), ByteArrayOutputStream()) {} }.exceptionOrNull()
        assertEquals("安装包校验失败，请重新下载。", wrong?.message)
    }

    @Test
    fun onlyThisPackageSignedAlikeAndNewerIsHandedOn() = runBlocking {
        val packages = shadowOf(app.packageManager)
        // The installed app's signer; candidate() defaults to the same hex, so each bad case
        // differs only in the one field it changes.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("30820a01")
        val client = UpdateClient(app, stub.origin)
        val release = AppReleaseManifest.parse(stub.origin, document()).release
        val staged = File(app.cacheDir, "app-updates/$sha.apk")
        fun candidate(name: String = app.packageName, code: Long = 94, signer: String = "30820a01") = PackageInfo().apply {
            packageName = name
            longVersionCode = code
            versionName = "0.2.29"
            signingInfo = signedBy(signer)
        }
        // A staged file is proven again before reuse; the channel has nothing to download instead.
        for (bad in listOf(candidate(name = "com.other.app"), candidate(code = 93), candidate(signer = "30820a02"))) {
            staged.parentFile!!.mkdirs()
            staged.writeBytes(apk)
            // The shadow package manager reports this PackageInfo for the staged path, so the
            // client sees the bad candidate.
            packages.setPackageArchiveInfo(staged.path, bad)
            try {
                // Must throw IOException; fail() throws AssertionError, which the catch below lets
                // through.
                client.download(release) {}
                fail("accepted ${bad.packageName} ${bad.longVersionCode}")
            } catch (_: IOException) {
            }
            // A rejected staged file must be deleted, which is why each round writes it again.
            assertFalse(staged.exists())
        }
        staged.writeBytes(apk)
        packages.setPackageArchiveInfo(staged.path, candidate())
        // A matching candidate must come back as the same staged file.
        assertEquals(staged, client.download(release) {})
    }

    @Test
    fun requiredReleaseKeepsTheAppLockedAfterARestartOffline() = runBlocking {
        stub.updates.publish(94, "0.2.29", apk, required = true)
        // Job() has no parent, so it replaces runBlocking's job in this scope: cancel() stops only
        // this instance's work, while its coroutines still run on runBlocking's thread.
        val first = CoroutineScope(coroutineContext + Job())
        val updates = AppUpdates(app, stub.origin, first)
        updates.checkNow()
        assertTrue(updates.required)
        assertFalse(updates.canUseApp)
        first.cancel()
        // Restarted without the channel: the stored release still locks, and a failed check
        // does not unlock.
        stub.stop()
        val second = CoroutineScope(coroutineContext + Job())
        val restarted = AppUpdates(app, stub.origin, second)
        restarted.checkNow()
        assertNotNull(restarted.checkError)
        assertTrue(restarted.initialCheckComplete)
        assertFalse(restarted.canUseApp)
        second.cancel()
    }

    private suspend fun AppUpdates.checkNow() {
        check()
        // The do-while delays before it first reads checking, which gives coroutines launched on
        // the runBlocking thread a turn to run.
        do delay(20) while (checking)
    }

    /**
     * Signature(String) reads the text as hex, so equal hex strings give equal signatures.
     */
    private fun signedBy(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
}
