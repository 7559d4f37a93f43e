/*
 * Checks and writes images either to the shared gallery or to a document the caller supplies.
 * prepareImageSave reads only the image header to learn its MIME type and extension, then builds a
 * file-system-safe name. imageSaveSourceFromBitmap encodes an in-memory bitmap as PNG so that it
 * can take the same path. Both save functions pass the prepared image to writeImage. On any
 * failure or cancellation they delete the partly written target and rethrow. openStream is called
 * once while checking and again while writing, so it must return a fresh stream each time.
 */
package com.alvefen.mobile

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun prepareImageSave(source: ImageSaveSource): PreparedImageSave = withContext(Dispatchers.IO) {
    // Decoding bounds only fills in size and MIME type without allocating any pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    source.openStream().use { input -> BitmapFactory.decodeStream(input, null, bounds) }
    ensureActive()

    // A non-image type or a zero dimension means the header could not be parsed.
    val mime = bounds.outMimeType
        ?.takeIf { it.startsWith("image/") }
        ?.takeIf { bounds.outWidth > 0 && bounds.outHeight > 0 }
        ?: throw AttachmentReadError("无法读取这张图片。")
    // Two types have fixed extensions. Any other type falls back to MimeTypeMap, and a type it
    // cannot map is rejected.
    val extension = when (mime) {
        "image/jpeg" -> "jpg"
        "image/x-ico" -> "ico"
        else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    } ?: throw AttachmentReadError("暂不支持保存此图片格式。")

    // The opener itself is passed on, not an open stream, so writing starts from the beginning of
    // the image.
    PreparedImageSave(imageSaveName(source.name, extension), mime) { source.openStream() ?: throw AttachmentReadError("无法读取这张图片。") }
}

fun imageSaveName(value: String, extension: String): String {
    val raw = safeAttachmentName(value).trimStart('.')
    val originalExtension = raw.substringAfterLast('.', "")
    // For example, "photo.JPEG" detected as jpg becomes "photo.jpeg".
    val normalizedExtension = if (extension == "jpg" && originalExtension.equals("jpeg", true)) {
        "jpeg"
    } else {
        extension
    }
    // A name with no dot is all base, and the detected extension replaces any original one.
    var base = raw.substringBeforeLast('.', raw)
        .replace(Regex("[\"*:<>?|]"), "_")
    // Keep the whole file name within 255 bytes, cutting at code point boundaries.
    val maxBaseBytes = 254 - normalizedExtension.length
    while (base.toByteArray(Charsets.UTF_8).size > maxBaseBytes) {
        // offsetByCodePoints(length, -1) is where the last code point starts, so a surrogate pair
        // is dropped whole.
        base = base.take(base.offsetByCodePoints(base.length, -1))
    }
    // Trimming only shortens the name, so the byte limit still holds.
    return "${base.trimEnd { it == '.' || it.isWhitespace() }.ifBlank { "图片" }}.$normalizedExtension"
}

suspend fun imageSaveSourceFromBitmap(name: String, bitmap: Bitmap): ImageSaveSource = withContext(Dispatchers.IO) {
    val bytes = ByteArrayOutputStream().use { output ->
        if (bitmap.isRecycled || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output) || output.size() == 0) {
            throw AttachmentReadError("无法读取这张图片。")
        }
        ensureActive()
        output.toByteArray()
    }
    // Each call wraps the same captured bytes in a new stream, so the image can be read twice.
    ImageSaveSource(name) { ByteArrayInputStream(bytes) }
}

suspend fun saveImageToGallery(context: Context, image: PreparedImageSave) {
    val resolver = context.contentResolver
    var destination: Uri? = null
    try {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, image.name)
                put(MediaStore.MediaColumns.MIME_TYPE, image.mime)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/AlveFen",
                )
                // The pending flag keeps the entry hidden until the update below clears it.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val target = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values)
                ?: throw IOException("无法创建相册文件。")
            // This is set right after insert so the catch can remove the entry. It is cleared once
            // the entry is published, so a cancellation raised when withContext returns keeps the
            // saved image.
            destination = target
            writeImage(resolver, target, image)
            ensureActive()
            val published = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            if (resolver.update(target, published, null, null) != 1) {
                throw IOException("无法发布相册文件。")
            }
            destination = null
        }
    } catch (error: Throwable) {
        // Remove the unpublished gallery entry left behind by the failed save.
        val target = destination
        if (target != null) {
            // NonCancellable lets cleanup run after cancellation, and runCatching keeps a delete
            // error from hiding the original one.
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { resolver.delete(target, null, null) }
            }
        }
        throw error
    }
}

suspend fun saveImageToDocument(context: Context, uri: Uri, image: PreparedImageSave) {
    val resolver = context.contentResolver
    try {
        withContext(Dispatchers.IO) {
            writeImage(resolver, uri, image)
            ensureActive()
        }
    } catch (error: Throwable) {
        withContext(NonCancellable + Dispatchers.IO) {
            // If the documents-provider delete throws or returns false, a plain resolver delete is
            // tried.
            val deleted = runCatching { DocumentsContract.deleteDocument(resolver, uri) }.getOrNull() == true
            if (!deleted) runCatching { resolver.delete(uri, null, null) }
        }
        throw error
    }
}

private suspend fun writeImage(resolver: ContentResolver, uri: Uri, image: PreparedImageSave) {
    coroutineContext.ensureActive()
    image.openStream().use { input ->
        // Read one byte first so an empty source fails before the target is opened.
        val firstByte = input.read()
        if (firstByte == -1) throw IOException("图片文件为空。")
        coroutineContext.ensureActive()
        // "wt" truncates, so overwriting a larger file leaves no trailing bytes.
        val output = resolver.openOutputStream(uri, "wt") ?: throw IOException("无法写入图片文件。")
        output.use {
            // The probe byte was already consumed, so it is written before the rest is copied.
            it.write(firstByte)
            input.copyAttachment(it)
        }
    }
}
