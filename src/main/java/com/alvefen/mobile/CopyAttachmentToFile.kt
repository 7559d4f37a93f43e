/*
 * Copies a draft attachment's file into target, closing both streams even if the copy fails.
 */
package com.alvefen.mobile

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

private suspend fun copyAttachmentToFile(attachment: DraftAttachment, target: File) {
    FileInputStream(attachment.file).use { input ->
        FileOutputStream(target).use { output -> input.copyAttachment(output) }
    }
}
