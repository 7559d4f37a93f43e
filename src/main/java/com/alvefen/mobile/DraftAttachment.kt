/*
 * Pairs attachment info with its local file, SHA-256 string and optional thumbnail bitmap.
 */
package com.alvefen.mobile

import android.graphics.Bitmap
import java.io.File

data class DraftAttachment(
    val info: AttachmentInfo,
    val file: File,
    val sha256: String,
    val thumbnail: Bitmap?,
)
