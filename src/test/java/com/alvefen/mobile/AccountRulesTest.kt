/*
 * Rules the account jobs rest on, from MainActivity against the stand-ins: a settled session that
 * the service rejects (401) or a phone removed from another device signs out with its message;
 * the paired binding and session survive in BindingStore.
 */
package com.alvefen.mobile

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvefen.mobile.connection.BindingStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountRulesTest : AppHarness() {
    private fun signedOutWith(message: String) {
        waitFor(message, seconds = 30) { controller.accounts.account == null && controller.accounts.error == message }
        find(message)
        find("获取验证码")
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
