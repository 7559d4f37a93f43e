package com.alvefen.mobile

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationJobsTest : AppHarness() {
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

    // J8: a new conversation: pick the agent, type, send the first message; it becomes a session.
    @Test
    fun newConversation() {
        paidAndPaired("new@example.com")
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
        assertEquals(5, stub.computer.sessionIds().size)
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

    // J9: send and see the computed reply; a message sent while a reply runs queues; approve; answer a question.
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
    }

    // J10: attach a content:// file from the picker; it uploads with the message and shows in it; open it.
    @Test
    fun attachments() {
        // The picker's provider names and types the file; its bytes come as a stream (a closed
        // ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17).
        val picked = Uri.parse("content://com.alvefen.test.picked/notes.txt")
        Robolectric.setupContentProvider(PickedFiles::class.java, "com.alvefen.test.picked")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(picked) { PickedFiles.TEXT.byteInputStream() }
        paidAndPaired("files@example.com")
        tap("整理发布说明")
        find("已收到「整理发布说明」", substring = true)
        tap("添加附件")
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(picked))
        find("notes.txt")
        send("附上说明")
        find("已收到「附上说明」", substring = true)
        gone("发送中")
        // Its file action: the file comes back from the computer whole; 打开 hands it to a viewer.
        tap("保存附件")
        waitFor("download") { controller.attachmentFileAction?.file != null }
        assertEquals(PickedFiles.TEXT, controller.attachmentFileAction!!.file!!.readText())
        tap("打开")
        assertEquals(null, controller.attachmentFileAction)
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
    }

    // J11: a changed file of a turn opens its diff page with the removed and added lines.
    @Test
    fun fileDiff() {
        paidAndPaired("diff@example.com")
        tap("修复登录页样式")
        find("已收到「修复登录页样式」", substring = true)
        send("改一下文件内容")
        find("修改了 1 个文件。", substring = true)
        tap("已修改 1 个文件")
        tap("修复登录页样式.txt", substring = true)
        find("文件差异")
        find("+新的内容")
        assertTrue(exists("-旧的内容"))
        assertTrue(exists("+改一下文件内容"))
    }

    // J12: the task view sheet lists the turn's frame and loads its picture from the computer.
    @Test
    fun taskView() {
        paidAndPaired("frames@example.com")
        tap("整理发布说明")
        find("已收到「整理发布说明」", substring = true)
        send("帮我截图看看")
        find("截了一张界面图。", substring = true)
        tap("任务画面")
        find("界面截图")
        waitFor("frame loaded") { !exists("正在加载画面…") }
        assertFalse(exists("点按重试", substring = true))
    }
}

/** The document picker's side: names and types the picked file. */
class PickedFiles : ContentProvider() {
    companion object {
        val TEXT = "部署前先备份数据库。\n".repeat(4000)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri) = "text/plain"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
