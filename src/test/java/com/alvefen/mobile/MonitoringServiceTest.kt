/*
 * J16 monitoring: the settings toggle (POST_NOTIFICATIONS granted) starts MonitoringService, which
 * Android then runs: its ongoing notification, a snapshot poll that notices a session waiting for a
 * decision and another one completing on the computer, and a notification whose tap opens
 * MainActivity on its session. A link the relay refuses ends the service.
 */
package com.alvefen.mobile

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.alvefen.mobile.connection.BindingStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// A tall screen keeps the whole settings menu in view.
@Config(qualifiers = "h1200dp")
@RunWith(AndroidJUnit4::class)
class MonitoringServiceTest : AppHarness() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun posted(title: String) =
        notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** Signs in, pairs, and turns the monitor on in settings; Android then runs the service it starts. */
    private fun startMonitoring(address: String): ServiceController<MonitoringService> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(address)
        pairComputer()
        tap("设置")
        tap("通知")
        tap("锁屏提醒")
        return Robolectric.buildService(MonitoringService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun monitorNotifiesAndOpensTheSession() {
        val service = startMonitoring("monitor@example.com")
        try {
            val ongoing = shadowOf(service.get()).lastForegroundNotification
            assertEquals("状态提醒已开启", ongoing.extras.getString(Notification.EXTRA_TITLE))
            assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
            assertTrue(MonitoringService.running.value)

            // Work goes on at the computer: one session asks for a write approval, another finishes.
            val (waiting, _, finishing) = stub.computer.sessionIds()
            stub.computer.call("send", mapOf("agent" to "codex", "" to waiting, "text" to "请审批写入"), "monitor-1")
            stub.computer.call("send", mapOf("agent" to "codex", "" to finishing, "text" to "补充本周小结"), "monitor-2")
            waitFor("notifications", seconds = 30) { posted("有一项会话需要确认") != null && posted("会话已完成") != null }

            val open = shadowOf(posted("有一项会话需要确认")!!.contentIntent).savedIntent
            assertEquals(MonitoringService.openAction, open.action)
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            assertEquals(waiting, open.getStringExtra(MonitoringService.sessionExtra))
            assertEquals(controller.binding!!.pairingId, open.getStringExtra(MonitoringService.pairingExtra))

            // The tap reaches the running (single-top) activity, which opens that session.
            val launch = rule.activity.intent
            ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ClassParameter.from(Intent::class.java, open))
            waitFor("the waiting session") { controller.selected?.id == waiting }
            find("请审批写入")
            // ActivityScenario knows its activity by the launch intent: hand it back for the teardown.
            rule.activity.intent = launch
        } finally {
            service.destroy()
        }
    }

    // A relay that refuses the stored link (410: its room closed) while the app is in the
    // background ends the service; the link stays stored for the app to deal with.
    @Test
    fun refusedLinkStopsTheService() {
        val service = startMonitoring("gone@example.com")
        try {
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            stub.accounts.dropConnection("gone@example.com")
            waitFor("the service to stop", seconds = 30) { shadowOf(service.get()).isStoppedBySelf }
            assertNotNull(BindingStore(app).load())
        } finally {
            service.destroy()
        }
    }
}
