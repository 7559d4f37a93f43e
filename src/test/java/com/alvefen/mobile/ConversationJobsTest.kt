package com.alvefen.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationJobsTest : AppHarness() {
    private fun dump() = println(rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true)[0].printToString())

    private fun gone(text: String) = waitFor("$text gone") { !exists(text) }

    // J7: the paired computer's sessions with their status; agent filter; archive by swipe, undo; open one.
    @Test
    fun dashboard() {
        signIn("dash@example.com")
        pairComputer()
        find("周报草稿")
        assertTrue(exists("已完成"))
        tap("更多会话选项")
        tap("筛选 Agent")
        tap("claude")
        gone("整理发布说明")
        assertTrue(exists("修复登录页样式"))
        tap("更多会话选项")
        tap("筛选 Agent")
        tap("全部 Agent")
        find("整理发布说明")

        rule.onNode(hasText("周报草稿")).performTouchInput { swipeLeft() }
        pass()
        tap("归档")
        gone("周报草稿")
        tap("撤销")
        find("周报草稿")

        tap("整理发布说明")
        find("已收到「整理发布说明」", substring = true)
    }
}
