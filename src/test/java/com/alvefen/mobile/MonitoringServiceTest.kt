/*
 * J16 monitoring: the settings toggle (POST_NOTIFICATIONS granted) starts MonitoringService, which
 * Android then runs: its ongoing notification, a snapshot poll that notices a session waiting for a
 * decision and another one completing on the computer, and a notification whose tap opens
 * MainActivity on its session.
 */
package com.alvefen.mobile

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps the whole settings menu in view.
@Config(qualifiers = "h1200dp")
@RunWith(AndroidJUnit4::class)
class MonitoringServiceTest : AppHarness() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun posted(title: String) =
        notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun monitorNotifiesAndOpensTheSession() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn("monitor@example.com")
        pairComputer()
        tap("设置")
        tap("通知")
        tap("锁屏提醒")
        val service = Robolectric.buildService(MonitoringService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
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
        } finally {
            service.destroy()
        }
    }
}
