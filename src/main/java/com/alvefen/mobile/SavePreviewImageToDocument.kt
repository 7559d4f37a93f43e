/*
 * Finishes a picker-based save: it throws IOException when the result has no URI, otherwise writes
 * the image and shows a confirmation.
 */
package com.alvefen.mobile

import android.content.Context
import androidx.activity.result.ActivityResult
import java.io.IOException

internal suspend fun savePreviewImageToDocument(
    result: ActivityResult,
    context: Context,
    save: PreparedImageSave,
) {
    val uri = result.data?.data ?: throw IOException()
    saveImageToDocument(context, uri, save)
    showMessage(context, "图片已保存")
}
