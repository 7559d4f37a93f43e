/*
 * J1 start: MainActivity opens on the sign-in screen once the first update check has answered,
 * and a REQUIRED release from the update channel locks the app behind its dialog.
 */
package com.alvefen.mobile

import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppHarness() {
    @Test
    fun startsOnSignInAndARequiredUpdateLocksTheApp() {
        find("登录 / 注册")
        find("获取验证码")
        val updates = controller.updates
        waitFor("first check") { updates.initialCheckComplete && !updates.checking }
        assertNull(updates.checkError)
        assertTrue(updates.canUseApp)

        // The channel now names a required release; the check on the next resume finds it.
        stub.updates.publish(94, "0.2.29", ByteArray(64), required = true)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        find("需要更新 AlveFen")
        find("立即更新")
        assertFalse(updates.canUseApp)
        assertTrue(controller.lockPending)
        // The lock dialog cannot be dismissed.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        pass()
        assertTrue(exists("需要更新 AlveFen"))
    }
}
