/*
 * The account jobs from MainActivity against the stand-ins: sign in by code (J2), by password (J3),
 * reset password (J4), sign out and switch account (J5), computers (J6) and the membership gate (J17).
 */
package com.alvefen.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvefen.mobile.accounts.AccountApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountJobsTest : AppHarness() {
    // J2 by phone: a wrong code is shown as an error, the right one signs in and claims the phone.
    @Test
    fun signInByCode() {
        tap("使用手机号登录")
        type("输入手机号", "138 0000 0000")
        tap("获取验证码")
        waitFor("code") { stub.accounts.lastCode("+8613800000000") != null }
        type("6 位短信验证码", "000000")
        tap("验证并继续")
        find("验证码错误或已过期，请重试。")
        find("6 位短信验证码").performTextClearance()
        type("6 位短信验证码", stub.accounts.lastCode("+8613800000000")!!)
        tap("验证并继续")
        waitFor("signed in") { controller.accounts.account?.phone == "+8613800000000" && controller.accounts.pendingSession == null }
        find(stub.computer.name)
    }

    // J3: password sign-in for an existing account.
    @Test
    fun signInByPassword() {
        stub.accounts.createAccount("pw@example.com", "old-secret-1")
        tap("使用密码登录")
        type("输入邮箱地址", "pw@example.com")
        type("输入密码", "old-secret-1")
        tap("登录")
        waitFor("signed in") { controller.accounts.account?.email == "pw@example.com" && controller.accounts.pendingSession == null }
        find(stub.computer.name)
    }

    // J4: reset by code with the new password typed twice; the new password then signs in.
    @Test
    fun resetPassword() {
        stub.accounts.createAccount("reset@example.com", "old-secret-1")
        tap("使用密码登录")
        tap("忘记密码")
        type("输入邮箱地址", "reset@example.com")
        tap("获取验证码")
        waitFor("code") { stub.accounts.lastCode("reset@example.com") != null }
        type("6 位邮箱验证码", stub.accounts.lastCode("reset@example.com")!!)
        type("输入新密码", "new-secret-2")
        type("再次输入新密码", "new-secret-2")
        tap("重置并登录")
        waitFor("signed in") { controller.accounts.account?.email == "reset@example.com" && controller.accounts.pendingSession == null }
        val login = JSONObject().put("kind", "email").put("value", "reset@example.com").put("password", "new-secret-2")
        assertEquals("reset@example.com", runBlocking { AccountApi(stub.origin).request("password/login", login) }.getJSONObject("account").getString("email"))
    }

    // J5: switching account can be cancelled; a switch signs in the other account; sign-out logs the phone out.
    @Test
    fun switchAccountAndSignOut() {
        signIn("first@example.com")
        tap("设置")
        tap("账户")
        tap("切换账号")
        tap("取消切换")
        find("退出登录")
        assertEquals("first@example.com", controller.accounts.account?.email)
        tap("切换账号")
        signIn("second@example.com")
        waitFor("switched") { controller.accounts.account?.email == "second@example.com" && !controller.accounts.switchingAccount }
        tap("退出登录")
        waitFor("signed out") { controller.accounts.account == null && controller.accounts.pendingSession == null }
        find("获取验证码")
    }

    // J6: take over the computer another phone holds, disconnect it, remove that phone and the computer (each confirmed).
    @Test
    fun computers() {
        stub.accounts.createAccount("mac@example.com")
        stub.accounts.addPhone("mac@example.com", "旧手机", controlling = true)
        signIn("mac@example.com")
        find("在线 · 旧手机 正在使用")
        tap("接管")
        tap("继续使用")
        waitFor("taken over") { controller.binding != null }
        find("整理发布说明")
        tap("设置")
        tap("我的设备")
        tap("断开书房电脑")
        waitFor("disconnected") { controller.binding == null && !controller.accounts.busy }
        find("旧手机")
        rule.onAllNodes(hasText("移除") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        confirm("移除旧手机？")
        waitFor("phone removed") { controller.accounts.devices.phones.none { it.name == "旧手机" } && !controller.accounts.busy }
        rule.onAllNodes(hasText("移除") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        confirm("移除书房电脑？")
        find("暂无电脑")
    }

    // J6 recovery: the computer drops the connection; the next poll reconnects with the resume intent.
    @Test
    fun reconnectsAfterConnectionLoss() {
        signIn("again@example.com")
        pairComputer()
        val first = controller.binding!!.room
        stub.accounts.dropConnection("again@example.com")
        waitFor("reconnected", seconds = 40) { controller.binding.let { it != null && it.room != first } }
        find("整理发布说明")
    }

    private fun confirm(title: String) {
        find(title)
        rule.onNode(hasText("移除") and hasClickAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        pass()
    }

    // J17: unpaid, a send is rejected with the membership prompt and the membership page; paid by test code, it goes through.
    @Test
    fun membershipGate() {
        signIn("member@example.com")
        pairComputer()
        tap("整理发布说明")
        send("第一条")
        find("会员已到期")
        tap("查看会员")
        find("选择会员期限")
        stub.accounts.paidUntil[stub.accounts.accountId("member@example.com")!!] = System.currentTimeMillis() + 86_400_000L
        tap("返回")
        waitFor("membership closed") { !exists("选择会员期限") }
        send("第二条")
        find("已收到「第二条」", substring = true)
        assertFalse(exists("会员已到期"))
    }

    // J17 reminder: a renewable Alipay membership is announced once on entry; 去续费 opens settings.
    @Test
    fun renewalReminder() {
        stub.accounts.paidUntil[stub.accounts.createAccount("renew@example.com")] = System.currentTimeMillis() + 3 * 86_400_000L
        signIn("renew@example.com")
        find("支付宝会员即将到期")
        tap("去续费")
        find("账户")
        assertFalse(exists("支付宝会员即将到期"))
    }

    private fun send(text: String) {
        waitFor("composer") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        pass()
        tap("发送")
    }
}
