/*
 * Rules the account jobs rest on, from MainActivity against the stand-ins: the code resend
 * cooldown; a settled session that the service rejects (401) or a phone removed from another
 * device signs out with its message; the paired binding and session survive in BindingStore.
 */
package com.alvefen.mobile

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvefen.mobile.connection.BindingStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountRulesTest : AppHarness() {
    private fun signedOutWith(message: String) {
        waitFor(message, seconds = 30) { controller.accounts.account == null && controller.accounts.error == message }
        find(message)
        find("获取验证码")
    }

    // J2's resend cooldown: a sent code blocks a resend for 60 s; then 重新发送 sends a new one.
    @Test
    fun resendWaitsOutCooldown() {
        type("输入邮箱地址", "wait@example.com")
        tap("获取验证码")
        waitFor("code") { stub.accounts.lastCode("wait@example.com") != null }
        val first = stub.accounts.lastCode("wait@example.com")
        find("秒后重发", substring = true)
        assertFalse(exists("重新发送"))
        repeat(61) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.mainClock.advanceTimeBy(1_000)
        }
        tap("重新发送")
        waitFor("second code") { stub.accounts.lastCode("wait@example.com") != first }
    }

    @Test
    fun expiredSessionSignsOut() {
        signIn("expire@example.com")
        stub.accounts.expireSessions("expire@example.com")
        signedOutWith("登录已过期，请重新登录。")
    }

    @Test
    fun phoneRemovedElsewhereSignsOut() {
        signIn("removed@example.com")
        stub.accounts.revokePhone("removed@example.com", controller.accounts.phoneId!!)
        signedOutWith("此手机已从账户移除，请重新登录。")
    }

    @Test
    fun storeKeepsBindingAndSession() {
        signIn("store@example.com")
        pairComputer()
        val store = BindingStore(ApplicationProvider.getApplicationContext())
        val binding = controller.binding!!
        val loaded = store.load()!!
        assertEquals(binding.toPayload().toString(), loaded.toPayload().toString())
        val (live, restored) = listOf(binding, loaded).map { it.accountConnection!!.run { "$accountId $macId $sessionToken $origin $id" } }
        assertEquals(live, restored)
        assertEquals(stub.accounts.accountId("store@example.com"), store.restoreAccount().first?.account?.id)
    }
}
