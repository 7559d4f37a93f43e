/*
 * J15 updates: a manual check from settings finds the channel's release, the download shows its
 * progress, the file passes the size, digest, package and signer checks, and after the
 * unknown-sources round trip the APK goes to the system installer. Robolectric's package manager
 * stands in for the installed build's signer and for the archive parser.
 */
package com.alvefen.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps the whole settings menu in view.
@Config(qualifiers = "h1200dp")
@RunWith(AndroidJUnit4::class)
class UpdatesTest : AppHarness() {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val packages get() = shadowOf(app.packageManager)

    // Before the activity: the installed build carries a signer, as a real install does.
    @get:Rule(order = -1)
    val installed = object : ExternalResource() {
        override fun before() {
            packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("30820a01")
        }
    }

    @Test
    fun manualCheckDownloadsVerifiesAndHandsTheApkToTheInstaller() {
        val apk = ByteArray(300_000) { (it * 31).toByte() }
        signIn("updates@example.com")
        stub.updates.publish(94, "0.2.29", apk)
        stub.updates.downloadMs = 3_000
        tap("设置")
        tap("检查更新")
        find("0.2.29")
        tap("更新")
        // The parser's answer for the download's temporary file: this package, the release's
        // version and the installed signer.
        val staging = File(app.cacheDir, "app-updates")
        waitFor("download started") { staging.listFiles()?.any { it.name.endsWith(".part") } == true }
        staging.listFiles()!!.forEach { file ->
            packages.setPackageArchiveInfo(
                file.path,
                PackageInfo().apply {
                    packageName = app.packageName
                    longVersionCode = 94
                    versionName = "0.2.29"
                    signingInfo = signedBy("30820a01")
                },
            )
        }
        find("正在下载", substring = true)
        // Installs from this app are not yet allowed: the prompt sends the user to system settings.
        tap("前往设置")
        val settings = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        packages.setCanRequestPackageInstalls(true)
        shadowOf(rule.activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        var installer: Intent? = null
        waitFor("installer") {
            installer = shadowOf(rule.activity).nextStartedActivity
            installer != null
        }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("com.alvefen.mobile.attachments", installer!!.data!!.authority)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertArrayEquals(apk, File(staging, "$sha.apk").readBytes())
    }

    private fun signedBy(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
}
