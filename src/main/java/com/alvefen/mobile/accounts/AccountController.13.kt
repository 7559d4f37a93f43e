/*
 * Runs account operations one at a time under a shared mutex and turns their failures into a
 * message in error. action runs user-started work: it sets busy, clears error, waits for the lock
 * and then calls poll. exclusive runs work only when the lock is free. Both go through execute.
 */
package com.alvefen.mobile.accounts

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountController(
    private val scope: CoroutineScope,
) {
    private var session: AccountSession? = null
    private val gate = Mutex()

    private fun action(block: suspend () -> Unit) {
        // busy is set before the coroutine launches, so a second call is dropped rather than
        // queued.
        if (busy || connectingMac != null) return
        busy = true
        cancelAutomaticWork()
        error = null
        scope.launch {
            try {
                gate.withLock { execute(visible = true, block = block) }
            } finally {
                // Runs even when block throws or the coroutine is cancelled.
                busy = false
                poll()
            }
        }
    }

    private suspend fun exclusive(visible: Boolean, block: suspend () -> Unit) {
        // tryLock skips the work instead of waiting when the gate is held.
        if (busy || connectingMac != null || !gate.tryLock()) return
        try {
            execute(visible, block)
        } finally {
            gate.unlock()
        }
    }

    private suspend fun execute(visible: Boolean, block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of setting an error.
            throw error
        } catch (error: Exception) {
            // A rejected token on a settled session means the login has expired.
            if (
                error is AccountRequestException &&
                error.status == 401 &&
                session != null &&
                !switchingAccount &&
                pendingSession == null &&
                error.code in setOf("unauthorized", "device_401")
            ) {
                clearSession()
                this.error = "登录已过期，请重新登录。"
                return
            }
            // Errors from hidden work are dropped unless pendingSession is set.
            if (!visible && pendingSession == null) return
            this.error = when (error) {
                is AccountRequestException -> error.message
                is DeviceActionException -> error.message
                is IOException -> "无法连接账户服务，请检查网络后重试。"
                else -> "暂时无法完成账户操作，请稍后重试。"
            }
        }
    }
}
