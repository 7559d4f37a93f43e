/*
 * Shared test harness: the app as MainActivity starts it, against the stand-ins. The rule chain
 * installs the keystore stand-in, starts StubServer and points the "accountOrigin" setting at it
 * before the activity launches. Frames and the main looper are advanced by hand (running progress
 * animations never let the compose rule idle), so network replies land while a test waits.
 * Each test gets a fresh view model factory, so state never leaks from one test's Application.
 * Flows: signIn(address) by code through the sign-in screen, pairComputer() from the account's list.
 */
package com.alvefen.mobile

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alvefen.stubs.AndroidKeyStoreStub
import com.alvefen.stubs.StubServer
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

abstract class AppHarness {
    val stub = StubServer()

    @get:Rule(order = 0)
    val servers = object : ExternalResource() {
        override fun before() {
            // The view model factory keeps the first test's Application in a static; drop it so
            // AppController gets this test's (its preferences hold this test's origin).
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            AndroidKeyStoreStub.install()
            stub.start()
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("alvefen.settings", Context.MODE_PRIVATE)
                .edit().putString("accountOrigin", stub.origin).commit()
        }

        override fun after() {
            offMainChanges.dispose()
            stub.stop()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val controller: AppController get() = ViewModelProvider(rule.activity)[AppController::class.java]

    /*
     * The rule runs effects on an unconfined dispatcher, so an effect resumed after
     * withContext(Dispatchers.IO) writes its state on the IO thread, and the recomposer takes that
     * change there too, possibly before a dialog composing on the main thread has read the state:
     * the dialog would keep the old value. On a device effects resume on the main thread. So after
     * such a change every composition is composed again on the main thread.
     */
    @Volatile private var changedOffMain = false
    private val offMainChanges = Snapshot.registerApplyObserver { _, _ ->
        if (Looper.myLooper() != Looper.getMainLooper()) changedOffMain = true
    }

    private fun recomposeAfterChangesOffMain() {
        if (!changedOffMain) return
        changedOffMain = false
        val known = Recomposer::class.java.getDeclaredMethod("getKnownCompositions").apply { isAccessible = true }
        Recomposer.runningRecomposers.value.forEach { info ->
            val recomposer = info.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(info)
            @Suppress("UNCHECKED_CAST")
            (known.invoke(recomposer) as List<ControlledComposition>).forEach { it.invalidateAll() }
        }
    }

    /** Lets time pass: real time for the stand-in's threads, the looper and the frame clock. */
    fun pass(ms: Long = 100) {
        rule.mainClock.autoAdvance = false
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        recomposeAfterChangesOffMain()
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    /** Passes time until [done] holds (at most [seconds]); fails with [what] otherwise. */
    fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen:\n" + screen() }
            pass()
        }
    }

    /** The screen's texts and descriptions, for failure messages. */
    fun screen(): String = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") { root ->
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + node.children.flatMap(::walk)
        walk(root).joinToString(" | ")
    }

    fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    /** Waits until a node with this text (or description) shows, then returns it. */
    fun find(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text) { exists(text, substring) }
        return rule.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).onFirst()
    }

    /**
     * Clicks the clickable node with this text (or description) through its click action, so a node
     * laid out below the small test screen still takes the tap.
     */
    fun tap(text: String, substring: Boolean = false) {
        val matcher = (hasText(text, substring) or hasContentDescription(text, substring)) and hasClickAction()
        waitFor("clickable $text") { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
        pass()
    }

    fun type(field: String, value: String) {
        find(field).performTextInput(value)
        pass()
    }

    /**
     * Sign in by code through the sign-in screen: address (an email, or a mainland number as typed),
     * 获取验证码, the stand-in's code, verify; returns once signed in with the device list loaded.
     */
    fun signIn(address: String) {
        val email = '@' in address
        if (!email) tap("使用手机号登录")
        type(if (email) "输入邮箱地址" else "输入手机号", address)
        tap("获取验证码")
        val sent = if (email) address else "+86" + address.filter(Char::isDigit)
        waitFor("code for $sent") { stub.accounts.lastCode(sent) != null }
        type(if (email) "6 位邮箱验证码" else "6 位短信验证码", stub.accounts.lastCode(sent)!!)
        tap("验证并继续")
        waitFor("signed in") { controller.accounts.run { account != null && pendingSession == null && devicesLoaded } }
    }

    /** Chooses the stand-in's computer from the list; returns once the dashboard shows a session. */
    fun pairComputer() {
        find(stub.computer.name)
        tap("连接")
        waitFor("paired") { controller.binding != null }
        find("整理发布说明")
    }
}

private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = get(0)
