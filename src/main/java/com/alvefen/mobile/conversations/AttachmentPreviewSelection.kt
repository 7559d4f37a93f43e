/*
 * Holds an attachment chosen for preview with its optional thumbnail and cached image.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import com.alvefen.mobile.AttachmentInfo

internal data class AttachmentPreviewSelection(
    val attachment: AttachmentInfo,
    val thumbnail: Bitmap?,
    val cachedImage: Bitmap?,
)
