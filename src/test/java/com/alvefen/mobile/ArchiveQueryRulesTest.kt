/*
 * Rules of the archive query under J14 that the stand-in's quick answers never reach: a scanning
 * computer is polled until 40 sessions are in, an empty page that still has a cursor is read on
 * without a tap, and the start params carry only the filters that are set, with the keyword
 * trimmed and cut without splitting a character.
 */
package com.alvefen.mobile

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArchiveQueryRulesTest {
    private fun page(sessions: Int, cursor: String?, scanning: Boolean) = ArchiveQueryPage.from(
        JSONObject()
            .put("sessions", JSONArray((0 until sessions).map { JSONObject().put("agent", "codex").put("id", "s$it") }))
            .put("nextCursor", cursor ?: "")
            .put("scanning", scanning)
            .put("incomplete", false),
    )

    @Test
    fun pagingPollsWhileScanningAndSkipsEmptyPages() {
        assertTrue(page(5, "5", scanning = true).shouldPoll(39))
        assertFalse(page(5, "5", scanning = true).shouldPoll(40))
        assertTrue(page(0, "20", scanning = false).shouldPoll(0))
        // A full page with a cursor waits for "load more"; a blank cursor ends the query.
        assertFalse(page(20, "20", scanning = false).shouldPoll(20))
        assertNull(page(3, null, scanning = false).nextCursor)
    }

    @Test
    fun startParamsCarryOnlyTheSetFiltersAndALimitedKeyword() {
        val plain = ArchiveQuery(keyword = "  部署  ").startParams("q1")
        assertEquals("start", plain.getString("action"))
        assertEquals("q1", plain.getString("queryId"))
        assertEquals("部署", plain.getString("keyword"))
        assertEquals("recent", plain.getString("sort"))
        assertFalse(plain.has("agent") || plain.has("fromMs") || plain.has("toMs"))
        val filtered = ArchiveQuery(provider = ArchiveProvider.CLAUDE, fromMs = 1L, sort = ArchiveSort.OLDEST).startParams("q2")
        assertEquals("claude", filtered.getString("agent"))
        assertEquals(1L, filtered.getLong("fromMs"))
        assertEquals("oldest", filtered.getString("sort"))
        assertFalse(filtered.has("keyword"))
        val long = "a".repeat(119) + "\uD83D\uDE00" + "b"
        assertEquals("a".repeat(119), ArchiveQuery(keyword = long).startParams("q3").getString("keyword"))
    }
}
