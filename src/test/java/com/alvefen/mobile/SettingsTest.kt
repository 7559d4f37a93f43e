/*
 * J13 settings, with a computer paired: the subscription page shows the unpaid status and the
 * products, a product's checkout opens in a browser and coming back from it refreshes the status;
 * the devices and agent pages; a project added by path and removed; the notifications toggle
 * starts MonitoringService; about checks for updates.
 */
package com.alvefen.mobile

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps each settings page in view.
@Config(qualifiers = "h1200dp")
@RunWith(AndroidJUnit4::class)
class SettingsTest : AppHarness() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun back() {
        tap("返回")
        find("关于")
    }

    @Test
    fun settingsPagesWorkAgainstTheComputer() {
        signIn("settings@example.com")
        pairComputer()
        tap("设置")

        tap("订阅")
        find("未开通")
        find("¥28.00")
        tap("365 天")
        tap("跳转支付宝")
        find("待确认订单")
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(browser.dataString!!.startsWith("https://"))
        assertTrue("/alvefen/subscription/checkout/" in browser.dataString!!)
        // Paid in the browser: coming back refreshes the status.
        stub.accounts.paidUntil[stub.accounts.accountId("settings@example.com")!!] = System.currentTimeMillis() + 365 * 86_400_000L
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        find("有效期至")
        back()

        tap("我的设备")
        find(stub.computer.name)
        back()

        tap("Agent")
        find("dev@example.com")
        find("已连接")
        back()

        tap("项目")
        find("网站")
        tap("添加项目")
        type("文件夹路径", "/Users/dev/app")
        tap("添加")
        find("app的更多操作")
        tap("app的更多操作")
        tap("从 AlveFen 移除")
        tap("移除")
        waitFor("project removed") { !exists("app的更多操作") }
        assertFalse(controller.managedProjects.orEmpty().any { it.name == "app" })
        back()

        tap("通知")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tap("锁屏提醒")
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        back()

        tap("关于")
        tap("检查更新")
        find("已是最新版本")
    }
}
