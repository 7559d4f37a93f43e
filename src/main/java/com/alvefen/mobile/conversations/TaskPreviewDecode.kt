/*
 * Decodes attachment bytes into a preview bitmap, always passing 640 to decodeAttachmentPreview.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap

import com.alvefen.mobile.decodeAttachmentPreview

internal suspend fun decodeTaskPreview(bytes: ByteArray): Bitmap? = decodeAttachmentPreview(bytes, 640)
