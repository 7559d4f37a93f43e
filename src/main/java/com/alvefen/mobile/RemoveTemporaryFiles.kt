/*
 * Deletes the file behind each draft attachment and ignores each delete's result.
 */
package com.alvefen.mobile

internal fun removeTemporaryFiles(files: List<DraftAttachment>) {
    files.forEach { it.file.delete() }
}
