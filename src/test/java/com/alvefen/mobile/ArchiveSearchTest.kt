/*
 * J14 archived sessions: a keyword search over the computer's archive, the next page on request,
 * a provider filter, and restoring a session back to the dashboard.
 */
package com.alvefen.mobile

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// A tall screen keeps the whole settings menu in view.
@Config(qualifiers = "h1200dp")
@RunWith(AndroidJUnit4::class)
class ArchiveSearchTest : AppHarness() {
    @Test
    fun searchLoadMoreFilterAndRestore() {
        signIn("archive@example.com")
        pairComputer()
        stub.computer.archivePageSize = 1
        tap("设置")
        tap("已归档会话")
        type("搜索标题或内容", "部署")
        find("部署检查清单")
        assertFalse(exists("旧的部署脚本"))
        tap("加载更多")
        find("旧的部署脚本")

        tap("筛选归档会话")
        tap("Claude Code")
        tap("应用")
        waitFor("codex session filtered out") { !exists("旧的部署脚本") }
        find("部署检查清单")

        tap("恢复")
        find("没有符合条件的归档会话")
        tap("返回")
        tap("返回")
        find("部署检查清单")
    }
}
