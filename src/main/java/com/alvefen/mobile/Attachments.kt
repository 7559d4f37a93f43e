/*
 * Copies attachments picked on the device into private cache files with SHA-256 digests and small
 * thumbnails. It uploads them through the relay in resumable chunks and reads previews and full
 * files back in chunks that are checked before use. An upload sends a manifest, reads the
 * confirmed offsets, and builds an UploadPosition tracker with AttachmentTransfer.resumeUpload. It
 * then sends each file from its confirmed offset and needs the finish call to report ready.
 * Downloads and previews both use AttachmentDownloadProgress and attachmentChunkData. The
 * functions that create cache files delete every file they made if any step fails, so callers get
 * all files or none.
 */
package com.alvefen.mobile

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.OpenableColumns
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayCrypto
import com.alvefen.mobile.connection.RelayRejected
import com.alvefen.mobile.connection.RelayUnavailable
import com.alvefen.shared.AttachmentDownloadProgress
import com.alvefen.shared.AttachmentTransfer
import com.alvefen.shared.UploadFailure
import com.alvefen.shared.UploadPosition
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

const val MAX_ATTACHMENTS = 5
/**
 * Caps a single download in readAttachmentDownload, and is shown in whole megabytes (50) in the
 * size error from prepareAttachments.
 */
const val MAX_ATTACHMENT_BYTES = 50_000_000L
/**
 * Used with the pixel limit below to reject an image from its header size, before any pixel memory
 * is allocated.
 */
private const val MAX_IMAGE_SOURCE_EDGE = 32_768
private const val MAX_IMAGE_SOURCE_PIXELS = 134_217_728L
private const val MAX_PREVIEW_BYTES = 8_388_608L
const val MAX_PREVIEW_EDGE = 2048

/**
 * Accepts only a lowercase type/subtype made of token characters; anything else falls back to
 * application/octet-stream.
 */
private val attachmentMimePattern = Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")

internal val attachmentUploadIdPattern = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
    RegexOption.IGNORE_CASE
)

suspend fun prepareAttachments(context: Context, uris: List<Uri>, availableBytes: Long): List<DraftAttachment> {
    var remaining = availableBytes
    val directory = File(context.cacheDir, "draft-attachments").apply { mkdirs() }
    val resolver = context.contentResolver
    // Every temp file is recorded as soon as it exists, so the catch below also removes a
    // half-written one.
    val files = mutableListOf<File>()
    return try {
        uris.map { uri ->
            currentCoroutineContext().ensureActive()
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw AttachmentReadError("无法读取所选附件。")
            val id = UUID.randomUUID().toString()
            // A missing display name becomes an empty string, which safeAttachmentName turns into
            // its fallback name.
            val name = safeAttachmentName(
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }.orEmpty()
            )
            // Parameters after ';' are dropped and case is folded, so "Image/PNG; q=1" becomes
            // "image/png".
            val mime = resolver.getType(uri)?.substringBefore(';')?.trim()?.lowercase()
                ?.takeIf { it.length <= 127 && attachmentMimePattern.matches(it) }
                ?: "application/octet-stream"
            val file = File.createTempFile("attachment-", ".tmp", directory)
            files += file
            val digest = MessageDigest.getInstance("SHA-256")
            val size = resolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var count = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        count += read
                        // Checked after every read, so copying stops as soon as the running count
                        // passes the remaining budget, not after the whole file is written.
                        if (count > remaining) {
                            throw AttachmentReadError("附件总大小不能超过 ${MAX_ATTACHMENT_BYTES / 1_000_000} MB。")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    count
                }
            } ?: throw AttachmentReadError("无法读取所选附件。")
            remaining -= size
            DraftAttachment(
                AttachmentInfo(id, name, mime, size),
                file,
                digest.digest().hex(),
                if (mime.startsWith("image/")) imageThumbnail(file) else null
            )
        }
    } catch (error: Exception) {
        // Also runs on cancellation, because ensureActive throws a CancellationException, which is
        // an Exception.
        files.forEach(File::delete)
        throw error
    }
}

fun safeAttachmentName(value: String): String {
    var name = value.substringAfterLast('/').substringAfterLast('\\')
        .filterNot { it.isISOControl() || it in '\u2028'..'\u202e' || it in '\u2066'..'\u2069' }
        .trim()
        .take(255)
        .dropLastWhile(Char::isHighSurrogate)
    // Keep the name within 255 UTF-8 bytes without splitting a code point.
    while (name.toByteArray(Charsets.UTF_8).size > 255) {
        // Removes one whole code point per pass; 255 CJK characters at 3 bytes each (765 bytes)
        // are trimmed to 85.
        name = name.substring(0, name.offsetByCodePoints(name.length, -1))
    }
    name = name.trimEnd()
    // Blank names and the "." and ".." path entries are replaced with the fallback name.
    return name.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "附件"
}

/**
 * Reads only the image bounds first, then doubles the sample size until the longest edge divided
 * by it is at most 128. For 4000x3000 that gives 32 (4000/32 = 125). Any failure returns null.
 */
private fun imageThumbnail(file: File): android.graphics.Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > 128) sample *= 2
    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

fun attachmentSha256(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).hex()

/**
 * Lowercase hex, two characters per byte, in the form the SHA-256 values use.
 */
private fun ByteArray.hex(): String = buildString(size * 2) {
    for (byte in this@hex) {
        val value = byte.toInt() and 0xFF
        append("0123456789abcdef"[value ushr 4])
        append("0123456789abcdef"[value and 0x0F])
    }
}

/**
 * Only Int or Long values count; a numeric string or a double such as 12.0 gives null and fails
 * the caller's check.
 */
internal fun JSONObject.integer(key: String): Long? = when (val value = opt(key)) {
    is Long -> value
    is Int -> value.toLong()
    else -> null
}

/**
 * Throws IllegalArgumentException unless the key holds an integer in 0..total; with total 100, 100
 * passes and 101 or -1 fails.
 */
fun attachmentOffset(result: JSONObject, key: String, total: Long): Long =
    require(result.integer(key)?.takeIf { it in 0..total } != null) { "附件上传偏移无效。" }
        .let { result.integer(key)!! }

// Retries a chunk request up to three times while the relay answers 429.
private suspend fun fetchChunk(fetch: suspend (Long) -> JSONObject, offset: Long): JSONObject {
    // Allows at most four attempts, with waits from retryDelayMilliseconds(1..3); any other
    // status, or a fourth 429, is rethrown at once.
    var retries = 0
    while (true) {
        try {
            return fetch(offset)
        } catch (error: RelayUnavailable) {
            if (error.status != 429 || retries == 3) throw error
            retries += 1
            delay(AttachmentTransfer.retryDelayMilliseconds(retries))
        }
    }
}

/**
 * Task frame previews are capped at 524,288 bytes, and only this preview path retries 429 answers.
 */
suspend fun readTaskFramePreview(size: Long, fetch: suspend (Long) -> JSONObject): ByteArray =
    readAttachmentPreview(MAX_TASK_FRAME_BYTES, size) { fetchChunk(fetch, it) }

/**
 * Fetches from progress.offset until progress reports complete; each reply must give integer total
 * and offset and a data chunk of exactly the expected length.
 */
suspend fun readAttachmentPreview(
    maximum: Long = MAX_PREVIEW_BYTES,
    expectedSize: Long = -1L,
    fetch: suspend (Long) -> JSONObject
): ByteArray {
    var data = ByteArray(0)
    val progress = AttachmentDownloadProgress(maximum, expectedSize, false)
    while (true) {
        currentCoroutineContext().ensureActive()
        val requested = progress.offset
        val result = fetch(requested)
        currentCoroutineContext().ensureActive()
        val total = result.integer("total") ?: invalidPreviewData()
        val offset = result.integer("offset") ?: invalidPreviewData()
        // A negative count means the reported total and offset do not fit the progress so far.
        val expectedBytes = progress.expectedChunkBytes(total, offset).takeIf { it >= 0 }
            ?: invalidPreviewData()
        val bytes = attachmentChunkData(result, expectedBytes.toLong(), ::invalidPreviewData)
        if (!progress.accept(total, offset, bytes.size)) invalidPreviewData()
        // The buffer is sized once from the first reply's total; every chunk is copied at the
        // offset that was requested, not the one the reply reports.
        if (data.isEmpty()) data = ByteArray(total.toInt())
        bytes.copyInto(data, requested.toInt())
        if (progress.complete) return data
    }
}

suspend fun RelayClient.attachmentPreviewBytes(
    ref: SessionRef,
    uploadId: String,
    fileId: String
): ByteArray = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher and does not retry 429 answers, unlike readTaskFramePreview.
    readAttachmentPreview(fetch = { offset ->
        call("attachmentPreview", ref.params()
            .put("uploadId", uploadId)
            .put("fileId", fileId)
            .put("offset", offset))
    })
}

/**
 * Writes each checked chunk straight to output instead of holding the whole file in memory.
 */
suspend fun readAttachmentDownload(
    expectedSize: Long,
    output: OutputStream,
    fetch: suspend (Long) -> JSONObject
) {
    // The message lambda throws AttachmentReadError itself, so an out-of-range size fails with
    // that error and not with IllegalArgumentException.
    require(expectedSize in 0..MAX_ATTACHMENT_BYTES) { invalidDownloadData() }
    val progress = AttachmentDownloadProgress(MAX_ATTACHMENT_BYTES, expectedSize, true)
    currentCoroutineContext().ensureActive()
    // The first fetch happens before the loop and the rest at its end, so nothing is fetched after
    // progress completes.
    var result = fetch(progress.offset)
    while (true) {
        currentCoroutineContext().ensureActive()
        val total = result.integer("total") ?: invalidDownloadData()
        val offset = result.integer("offset") ?: invalidDownloadData()
        val expectedBytes = progress.expectedChunkBytes(total, offset).takeIf { it >= 0 }
            ?: invalidDownloadData()
        val bytes = attachmentChunkData(result, expectedBytes.toLong(), ::invalidDownloadData)
        require(progress.accept(total, offset, bytes.size)) { invalidDownloadData() }
        // Chunks already written stay in output if a later chunk fails validation.
        output.write(bytes)
        if (progress.complete) return
        currentCoroutineContext().ensureActive()
        result = fetch(progress.offset)
    }
}

suspend fun RelayClient.downloadAttachment(
    ref: SessionRef,
    uploadId: String,
    attachment: AttachmentInfo,
    output: OutputStream
) {
    // The attachment's recorded size becomes the expected download size, and its id the fileId.
    readAttachmentDownload(attachment.size, output) { offset ->
        call("attachmentDownload", ref.params()
            .put("uploadId", uploadId)
            .put("fileId", attachment.id)
            .put("offset", offset))
    }
}

private fun attachmentChunkData(
    result: JSONObject,
    expectedBytes: Long,
    invalidData: () -> Nothing
): ByteArray {
    val encoded = result.opt("data") as? String ?: invalidData()
    // Base64 without padding must have exactly this many characters.
    if (encoded.length.toLong() != (4 * expectedBytes + 2) / 3) invalidData()
    return try {
        RelayCrypto.decode(encoded)
    } catch (_: IllegalArgumentException) {
        invalidData()
    }.also { if (it.size.toLong() != expectedBytes) invalidData() }
}

fun decodeAttachmentPreview(bytes: ByteArray, maxEdge: Int): Bitmap {
    val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
    return decodeAttachmentPreview(source, maxEdge)
}

suspend fun localAttachmentPreview(file: File, maxEdge: Int): Bitmap =
    withContext(Dispatchers.IO) {
        val source = ImageDecoder.createSource(file)
        decodeAttachmentPreview(source, maxEdge)
    }

internal fun invalidPreviewData(): Nothing =
    throw AttachmentReadError("电脑返回的图片预览数据不完整，请重试。")

internal fun invalidDownloadData(): Nothing =
    throw AttachmentReadError("电脑返回的文件数据不完整，请重试。")

/**
 * The header callback rejects zero or oversized dimensions before pixels are allocated. It uses
 * the software allocator and scales the longest edge down to maxEdge. For example, 4000x3000 with
 * a maxEdge of 2048 becomes 2048x1536, and smaller images keep their size.
 */
private fun decodeAttachmentPreview(
    source: ImageDecoder.Source,
    maxEdge: Int
): Bitmap {
    return try {
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            if (width !in 1..MAX_IMAGE_SOURCE_EDGE || height !in 1..MAX_IMAGE_SOURCE_EDGE ||
                width.toLong() * height > MAX_IMAGE_SOURCE_PIXELS
            ) {
                throw AttachmentReadError("图片尺寸超出预览上限。")
            }
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val largest = max(width, height)
            if (largest > maxEdge) {
                val scale = maxEdge.toDouble() / largest.toDouble()
                decoder.setTargetSize(
                    (width * scale).roundToInt().coerceAtLeast(1),
                    (height * scale).roundToInt().coerceAtLeast(1)
                )
            }
        }
    } catch (error: Exception) {
        // Only I/O and argument errors become the user-facing read error; anything else, including
        // errors thrown from the header callback, is rethrown unchanged.
        if (error is IOException || error is IllegalArgumentException) {
            throw AttachmentReadError("无法读取这张图片，文件可能已移除或格式不受支持。")
        }
        throw error
    }
}

suspend fun RelayClient.uploadAttachments(
    ref: SessionRef,
    uploadId: String,
    files: List<DraftAttachment>,
    resumeOnSend: Boolean = false,
    onProgress: suspend (Long) -> Unit
) {
    uploadAttachments(ref::params, uploadId, files, resumeOnSend, onProgress)
}

/**
 * Sends begin, then status, then the chunks, then finish. scopeParams is called again for every
 * request because JSONObject.put changes the object it is given.
 */
suspend fun RelayClient.uploadAttachments(
    scopeParams: () -> JSONObject,
    uploadId: String,
    files: List<DraftAttachment>,
    resumeOnSend: Boolean = false,
    onProgress: suspend (Long) -> Unit
) {
    withContext(Dispatchers.IO) {
        val manifest = JSONArray(files.map { it.info.json().put("sha256", it.sha256) })
        val beginParams = scopeParams().withUploadId(uploadId).put("files", manifest).withResumeVersion(resumeOnSend)
        call("attachmentBegin", beginParams)
        val status = call("attachmentStatus", scopeParams().withUploadId(uploadId))
        val offsets = status.getJSONObject("offsets")
        // Each file's confirmed offset must lie within 0..size, or attachmentOffset throws before
        // any bytes are sent.
        val confirmed = files.map { UploadPosition(it.info.id, it.info.size, attachmentOffset(offsets, it.info.id, it.info.size)) }
        // A null result means the relay's upload id or offsets do not match this batch, and the
        // upload stops.
        val progress = requireNotNull(AttachmentTransfer.resumeUpload(uploadId, status.optString("uploadId"), confirmed)) {
            "附件批次或分块进度不匹配。"
        }
        onProgress(progress.confirmedBytes)
        files.forEach { attachment ->
            if (progress.nextChunkBytes(attachment.info.id) == 0) return@forEach
            RandomAccessFile(attachment.file, "r").use { random ->
                random.seek(progress.offset(attachment.info.id))
                while (progress.nextChunkBytes(attachment.info.id) > 0) {
                    currentCoroutineContext().ensureActive()
                    val offset = progress.offset(attachment.info.id)
                    val bytes = ByteArray(progress.nextChunkBytes(attachment.info.id))
                    // readFully throws an EOFException if the cache file is now shorter than its
                    // recorded size.
                    random.readFully(bytes)
                    val result = attachmentChunk(scopeParams().withUploadId(uploadId)
                        .put("fileId", attachment.info.id)
                        .put("offset", offset)
                        .put("data", RelayCrypto.encode(bytes))
                        .put("sha256", attachmentSha256(bytes)))
                    val nextOffset = result.integer("offset")
                        ?: throw IllegalArgumentException("中转返回了无效的附件上传长度。")
                    // The relay's reported next offset must match what the tracker expects after
                    // this chunk, or the upload fails.
                    require(progress.accept(attachment.info.id, offset, bytes.size, nextOffset)) { "中转返回了无效的附件上传长度。" }
                    onProgress(progress.confirmedBytes)
                }
            }
        }
        // The local tracker must be complete before finish is called, and finish must answer ready
        // == true.
        require(progress.complete && call("attachmentFinish", scopeParams().withUploadId(uploadId)).opt("ready") == true) {
            "电脑未确认附件上传完成。"
        }
    }
}

private fun JSONObject.withUploadId(uploadId: String): JSONObject = put("uploadId", uploadId)

/**
 * Passes the relay status (0 if none), whether this is an I/O error other than a missing file, and
 * the rejection's delivery-unknown flag and message.
 */
fun Exception.uploadFailure(): UploadFailure = AttachmentTransfer.failure(
    (this as? RelayUnavailable)?.status ?: 0,
    this is IOException && this !is FileNotFoundException,
    (this as? RelayRejected)?.deliveryUnknown == true,
    (this as? RelayRejected)?.message.orEmpty()
)

/**
 * Copies each queued file into a new cache file and gives it a fresh random id; digest and
 * thumbnail are carried over by copy.
 */
suspend fun copyQueuedFiles(context: Context, files: List<DraftAttachment>): List<DraftAttachment> =
    withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "draft-attachments").apply { mkdirs() }
        val copied = mutableListOf<File>()
        try {
            files.map { old ->
                val file = File.createTempFile("edit-", ".tmp", directory).also(copied::add)
                old.file.inputStream().use { input -> file.outputStream().use { input.copyAttachment(it) } }
                old.copy(info = old.info.copy(id = UUID.randomUUID().toString()), file = file)
            }
        } catch (error: Throwable) {
            copied.forEach(File::delete)
            throw error
        }
    }

/**
 * Rebuilds local drafts by downloading each stored attachment with its queue id. It prefers
 * downloadUploadId and falls back to previewUploadId, and fails if neither is present.
 */
suspend fun restoreQueuedFiles(
    context: Context,
    client: RelayClient,
    ref: SessionRef,
    queueId: String,
    files: List<AttachmentInfo>
): List<DraftAttachment> = withContext(Dispatchers.IO) {
    val directory = File(context.cacheDir, "draft-attachments").apply { mkdirs() }
    val restored = mutableListOf<File>()
    try {
        files.map { stored ->
            val downloadUploadId = stored.downloadUploadId ?: stored.previewUploadId
                ?: throw AttachmentReadError("电脑未提供原附件，无法恢复这条消息。")
            val file = File.createTempFile("edit-", ".tmp", directory).also(restored::add)
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest is computed while bytes are written, and the stream is closed by use
            // before the digest is read.
            DigestOutputStream(file.outputStream(), digest).use { output ->
                readAttachmentDownload(stored.size, output) { offset ->
                    client.call("attachmentDownload", ref.params()
                        .put("uploadId", downloadUploadId)
                        .put("fileId", stored.id)
                        .put("offset", offset)
                        .put("queueId", queueId))
                }
            }
            // A new id and cleared upload ids make the restored copy a new local draft, separate
            // from the stored message.
            val info = stored.copy(
                id = UUID.randomUUID().toString(),
                downloadUploadId = null,
                previewUploadId = null
            )
            DraftAttachment(info, file, digest.digest().hex(), if (info.isImage) imageThumbnail(file) else null)
        }
    } catch (error: Throwable) {
        restored.forEach(File::delete)
        throw error
    }
}
