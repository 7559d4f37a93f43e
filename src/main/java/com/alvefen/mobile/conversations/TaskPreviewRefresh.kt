/*
 * Runs a refresh and records any failure message in error, using a fallback text when the message
 * is null, and always clears busy afterwards.
 */
package com.alvefen.mobile.conversations

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun refreshTaskPreview(onRefresh: suspend () -> Unit, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        onRefresh()
    } catch (failure: CancellationException) {
        // Rethrown so that coroutine cancellation keeps propagating instead of being shown as an
        // error.
        throw failure
    } catch (failure: Exception) {
        error.value = failure.message ?: "无法刷新画面。"
    } finally {
        busy.value = false
    }
}
