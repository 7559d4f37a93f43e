/*
 * Shared cache constants (size limit, temp prefix, extension pattern) and a cancellable stream
 * copy.
 */
package com.alvefen.mobile

import java.io.InputStream
import java.io.OutputStream

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

/**
 * 134217728 bytes, which is 128 MiB.
 */
internal const val FILE_CACHE_LIMIT = 134217728L

internal const val INCOMPLETE_FILE_PREFIX = "transfer-"

internal val safeExtension = Regex("[A-Za-z0-9]{1,16}")

suspend fun InputStream.copyAttachment(output: OutputStream) {
    val bytes = ByteArray(64 * 1024)
    // Cancellation is checked before every 64 KiB read, and neither stream is closed here.
    while (true) {
        coroutineContext.ensureActive()
        val read = read(bytes)
        if (read < 0) break
        output.write(bytes, 0, read)
    }
}
