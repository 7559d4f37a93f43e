/*
 * The start: runs the real app, MainActivity under Robolectric (the Android host), against the
 * stand-ins. It installs the keystore stand-in, starts StubServer, points the app's
 * "accountOrigin" setting at it before the activity starts, prints the text the first screen
 * shows and saves a screenshot to target/start.png where native graphics allow. Run it with
 *     mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Its name matches none of Surefire's default patterns, so a plain `mvn test` leaves it out.
 */
package com.alvefen.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvefen.mobile.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val stub = StubServer()

    // Runs before the compose rule launches the activity.
    @get:Rule(order = 0)
    val servers = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            stub.start()
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("alvefen.settings", Context.MODE_PRIVATE)
                .edit().putString("accountOrigin", stub.origin).commit()
        }

        override fun after() = stub.stop()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Frames are advanced by hand, so a running animation cannot keep the rule from idling.
        rule.mainClock.autoAdvance = false
        var shown = emptyList<String>()
        var stable = 0
        // Waits until the screen's text has stayed the same for three looks in a row (about 20 s at most).
        for (look in 0 until 40) {
            if (stable >= 3) break
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.mainClock.advanceTimeBy(500)
            rule.waitForIdle()
            val now = texts()
            if (now == shown && now.isNotEmpty()) stable++ else {
                shown = now
                stable = 0
            }
        }
        println("[start] first screen, served by ${stub.origin}:")
        shown.forEach { println("[start]   $it") }
        try {
            // Draws the window into a bitmap on the main thread (native graphics render it).
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            val file = File("target/start.png")
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] screenshot: ${file.absolutePath}")
        } catch (error: Throwable) {
            println("[start] no screenshot here: $error")
        }
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach { walk(it) }
        }
        // Every root: the activity's and any dialog's or sheet's.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }
}
