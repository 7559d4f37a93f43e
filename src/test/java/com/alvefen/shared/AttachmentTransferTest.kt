/*
 * Pins how AttachmentTransfer.failure ranks a failed upload from a status, two flags and the
 * host's message, and when resumeUpload refuses a saved batch.
 */
package com.alvefen.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AttachmentTransferTest {
    @Test
    fun failuresAreSortedInOrder() {
        // A lost link wins over the host's message; the expired-upload message wins over transient causes.
        assertEquals(UploadFailure.WAIT_FOR_BINDING, AttachmentTransfer.failure(410, true, false, "附件上传不存在或已过期。"))
        assertEquals(UploadFailure.REPLACE_BATCH, AttachmentTransfer.failure(503, true, true, "附件上传不存在或已过期。"))
        assertEquals(UploadFailure.RETRY, AttachmentTransfer.failure(200, false, false, "附件通道暂不可用，请稍后"))
        assertEquals(UploadFailure.STOP, AttachmentTransfer.failure(400, false, false, "文件太大"))
    }

    @Test
    fun resumeRejectsRepeatedOrOversizedBatches() {
        val one = UploadPosition("a", 10, 4)
        assertEquals(4L, AttachmentTransfer.resumeUpload("u", "u", listOf(one))?.offset("a"))
        assertNull(AttachmentTransfer.resumeUpload("u", "v", listOf(one)))
        // The same position listed twice must be refused.
        assertNull(AttachmentTransfer.resumeUpload("u", "u", listOf(one, one)))
        // Two entries of 30,000,000 each, 60,000,000 together, must be refused, while the single
        // 10-sized entry above resumes at 4.
        assertNull(AttachmentTransfer.resumeUpload("u", "u", listOf(UploadPosition("a", 30_000_000, 0), UploadPosition("b", 30_000_000, 0))))
    }
}
