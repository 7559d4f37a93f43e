/*
 * Runs the attachment rules under Robolectric: the on-disk file cache, the preview byte cache,
 * turning picked content URIs into draft files, and the approval SVG filter. Both cache tests key
 * entries on one shared binding and session reference. Changing one key part shows that entries
 * are scoped to it. Each test gets fresh directories from the folder rule. Each cache test ends
 * with closeAndClear to check that nothing is served or kept afterwards.
 */
package com.alvefen.mobile

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.conversations.supportsApprovalSvg
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AttachmentRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Fixed binding that is part of every cache key; the room copy later differs only in room.
     */
    private val binding = Binding("http://127.0.0.1:1", "room", "token", ByteArray(32), "phone")
    private val ref = SessionRef("codex", "s1")

    /**
     * The declared size is what the caches check the written bytes against: info("a", 4) with 3
     * bytes written is refused.
     */
    private fun info(id: String, size: Long) = AttachmentInfo(id, "$id.pdf", "application/pdf", size)

    // The file cache publishes only whole files within the limit, trims the oldest past it, never
    // counts staged transfers, and after closeAndClear finds nothing and takes no writes.
    @Test
    fun fileCachePublishesWholeFilesAndTrims() = runBlocking<Unit> {
        val directory = folder.newFolder()
        // A limit of 10 holds two 4-byte files (8 bytes) but not three (12), so the third store
        // has to evict one.
        val cache = AttachmentFileCache(directory, maxBytes = 10)
        val short = cache.stage().apply { writeBytes(ByteArray(3)) }
        // The staged file holds 3 bytes against a declared 4, so publish throws, and the next find
        // shows it left nothing findable.
        assertThrows(IOException::class.java) { cache.publish(binding, ref, info("a", 4), short) }
        assertNull(cache.find(binding, ref, info("a", 4)))
        // A single 11-byte file already exceeds the 10-byte limit, so store refuses it outright.
        assertThrows(IOException::class.java) { runBlocking { cache.store(binding, ref, info("big", 11)) { it.writeBytes(ByteArray(11)) } } }

        val a = cache.store(binding, ref, info("a", 4)) { it.writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Backdating the first file by a minute makes it the oldest, so it is the one trimmed.
        a.setLastModified(System.currentTimeMillis() - 60_000)
        cache.store(binding, ref, info("b", 4)) { it.writeBytes(ByteArray(4)) }
        // If these 8 staged bytes counted toward the limit, b would be evicted too; b surviving
        // proves they don't.
        val transfer = cache.stage().apply { writeBytes(ByteArray(8)) }
        cache.store(binding, ref, info("c", 4)) { it.writeBytes(ByteArray(4)) }
        // After c the total is 12 bytes, and dropping a alone brings it back to 8.
        assertNull(cache.find(binding, ref, info("a", 4)))
        assertNotNull(cache.find(binding, ref, info("b", 4)))
        assertTrue(transfer.isFile)
        assertNull(cache.find(binding.copy(room = "other"), ref, info("b", 4)))

        cache.closeAndClear()
        assertFalse(directory.exists())
        assertNull(cache.find(binding, ref, info("b", 4)))
        assertThrows(IOException::class.java) { cache.stage() }
    }

    // The preview cache keeps the first non-empty write per key, skips empty or oversized ones,
    // evicts the least recently read, and does nothing once closed.
    @Test
    fun previewCacheKeepsFirstWriteAndEvictsLeastRead() {
        // A limit of 8 holds two 3-byte previews (6 bytes) but not three (9).
        val cache = AttachmentPreviewCache(folder.newFolder(), maxBytes = 8)
        cache.store(binding, ref, "empty", ByteArray(0))
        cache.store(binding, ref, "big", ByteArray(9))
        assertNull(cache.find(binding, ref, "empty"))
        assertNull(cache.find(binding, ref, "big"))
        cache.store(binding, ref, "x", byteArrayOf(1, 2, 3))
        // A second write to an existing key is ignored, so the first bytes stay.
        cache.store(binding, ref, "x", byteArrayOf(9, 9, 9))
        assertArrayEquals(byteArrayOf(1, 2, 3), cache.find(binding, ref, "x")!!.readBytes())

        cache.store(binding, ref, "y", byteArrayOf(4, 5, 6))
        // y is backdated and x is read after it; when z brings the total to 9 bytes, y goes and x
        // stays.
        cache.find(binding, ref, "y")!!.setLastModified(System.currentTimeMillis() - 60_000)
        cache.find(binding, ref, "x")
        cache.store(binding, ref, "z", byteArrayOf(7, 8, 9))
        assertNull(cache.find(binding, ref, "y"))
        assertNotNull(cache.find(binding, ref, "x"))

        cache.closeAndClear()
        // Unlike the file cache's stage, a store after closing doesn't throw; it simply keeps
        // nothing.
        cache.store(binding, ref, "w", byteArrayOf(1))
        assertNull(cache.find(binding, ref, "w"))
    }

    // Preparing picked files: only content:// is read, a file past the byte budget fails with the
    // size message, and a failed batch leaves no cache file behind.
    @Test
    fun preparingStopsAtBudgetAndLeavesNoFiles() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val small = Uri.parse("content://picked/small")
        val large = Uri.parse("content://picked/large")
        shadowOf(context.contentResolver).registerInputStreamSupplier(small) { ByteArray(10).inputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(large) { ByteArray(200_000).inputStream() }
        val file = Uri.fromFile(File(context.cacheDir, "x.pdf"))
        assertEquals("无法读取所选附件。", runCatching { prepareAttachments(context, listOf(file), 1_000) }.exceptionOrNull()?.message)
        // A budget of 100_000 admits the 10-byte file but not the 200_000-byte one, so the whole
        // batch fails.
        val error = runCatching { prepareAttachments(context, listOf(small, large), 100_000) }.exceptionOrNull()
        assertEquals("附件总大小不能超过 50 MB。", (error as AttachmentReadError).message)
        // The directory still exists but is empty, so the failed batch left no file behind.
        assertEquals(0, File(context.cacheDir, "draft-attachments").listFiles()!!.size)

        // A budget of 100 still fits 10 bytes; the result records the size and the SHA-256 of the
        // content read.
        val prepared = prepareAttachments(context, listOf(small), 100)
        assertEquals(10L, prepared.single().info.size)
        assertEquals(attachmentSha256(ByteArray(10)), prepared.single().sha256)
    }

    // An approval's SVG preview is drawn only for static artwork: no scripts, handlers, links,
    // entities or outside references.
    @Test
    fun svgPreviewAcceptsOnlyStaticArtwork() {
        fun svg(body: String, attributes: String = "") =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"$attributes>$body</svg>"
        // Local url(#g) fragment references are accepted.
        assertTrue(supportsApprovalSvg(svg("<defs><linearGradient id=\"g\"/></defs><rect width=\"10\" height=\"10\" fill=\"url(#g)\"/>")))
        assertFalse(supportsApprovalSvg(svg("<script>alert(1)</script>")))
        assertFalse(supportsApprovalSvg(svg("<rect width=\"1\" height=\"1\"/>", " onload=\"alert(1)\"")))
        // Outside references through href or url() are rejected.
        assertFalse(supportsApprovalSvg(svg("<image href=\"http://example.invalid/x.png\"/>")))
        assertFalse(supportsApprovalSvg(svg("<rect fill=\"url(http://example.invalid/p)\"/>")))
        assertFalse(supportsApprovalSvg("<!DOCTYPE svg [<!ENTITY x \"y\">]>" + svg("<text>&x;</text>")))
        // A document whose root is not svg is rejected.
        assertFalse(supportsApprovalSvg("<html xmlns=\"http://www.w3.org/1999/xhtml\"/>"))
    }
}
