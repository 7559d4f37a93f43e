package com.alvefen.mobile

import android.text.format.DateUtils
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationJobsTest : AppHarness() {
    private fun gone(text: String) = waitFor("$text gone") { !exists(text) }

    private fun above(upper: String, lower: String) =
        listOf(upper, lower).map { rule.onAllNodes(hasText(it))[0].fetchSemanticsNode().boundsInRoot.top }.let { it[0] < it[1] }

    // J7: the paired computer's sessions with their status; agent filter; archive by swipe, undo;
    // sorting by recent activity or creation time; open one.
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

        // New work in the oldest session brings it to the top; by creation time it goes last again.
        stub.computer.call("send", mapOf("agent" to "codex", "" to stub.computer.sessionIds()[2], "text" to "补充数据"), "dash-1")
        waitFor("周报草稿 first") { above("周报草稿", "整理发布说明") }
        tap("更多会话选项")
        tap("排序")
        tap("创建时间")
        waitFor("周报草稿 last") { above("修复登录页样式", "周报草稿") }
        // The time shown follows the sort: the day it was created, not its reply that just completed.
        val report = { controller.snapshot.sessions.first { it.title == "周报草稿" } }
        waitFor("reply completed") { report().completedAt!! > report().createdAtMs!! + 60_000L }
        find(DateUtils.formatDateTime(rule.activity, report().createdAtMs!!, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH))

        tap("整理发布说明")
        find("已收到「整理发布说明」", substring = true)
    }

    // J8: a new conversation: pick the agent, type, send the first message; it becomes a session.
    @Test
    fun newConversation() {
        paidAndPaired("new@example.com")
        val before = stub.computer.sessionIds().size
        tap("新建")
        find("新建会话")
        pass(500)
        rule.onNode(hasContentDescription("Agent")).performClick()
        pass()
        tap("claude")
        tap("开始会话")
        type("发消息", "写一份部署清单")
        tap("发送")
        find("已收到「写一份部署清单」", substring = true)
        assertEquals(before + 1, stub.computer.sessionIds().size)
        assertTrue(exists("claude"))
    }

    private fun paidAndPaired(address: String) {
        signIn(address)
        stub.accounts.paidUntil[stub.accounts.accountId(address)!!] = System.currentTimeMillis() + 86_400_000L
        pairComputer()
    }

    private fun send(text: String) {
        type("发消息", text)
        tap("发送")
    }

    // J9: send and see the computed reply; a message sent while a reply runs queues; approve; answer
    // a question; review a plan and approve it.
    @Test
    fun conversation() {
        paidAndPaired("talk@example.com")
        stub.computer.replyDelayMs = 2_500
        tap("整理发布说明")
        find("已收到「整理发布说明」", substring = true)
        send("请审批写入笔记")
        send("排队的第二条")
        find("排队中", substring = true)
        tap("同意")
        find("已写入文件。", substring = true)
        find("已收到「排队的第二条」", substring = true)
        send("有个问题要定")
        tap("前端")
        tap("提交")
        find("你选择了：前端。", substring = true)
        send("先出一份计划")
        tap("查看")
        tap("批准并执行")
        find("已按计划执行完毕。", substring = true)
    }
}
