/*
 * Decodes task-view preview bytes through decodeAttachmentPreview, passing 2048.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import com.alvefen.mobile.MAX_PREVIEW_EDGE
import com.alvefen.mobile.decodeAttachmentPreview

internal suspend fun decodeTaskViewPreview(bytes: ByteArray): Bitmap? =
  decodeAttachmentPreview(bytes, MAX_PREVIEW_EDGE)
