/*
 * Archives or unarchives a session over the relay, first checking whether an archive is already
 * done. Failures whose delivery is uncertain stay pending and are reconciled, and each path ends
 * with a refresh while the binding is unchanged.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayRejected
import java.util.concurrent.CancellationException

internal suspend fun AppController.archiveSessionChange(
    connection: Binding,
    archived: Boolean,
    ref: SessionRef,
    provider: ArchiveProvider,
    change: ArchiveChange
) {
    val client = relayClient(connection)
    val command = if (archived) "archiveSession" else "unarchiveSession"
    var submitted = false
    try {
        if (archived) {
            val state = client.call("sessionArchiveState", ref.params())
            if (connection !== binding) return
            if (state.getBoolean("archived")) {
                // Only the Claude provider's snapshot entry is marked archived here.
                if (provider == ArchiveProvider.CLAUDE) {
                    snapshot = snapshot.withClaudeArchiveState(ref, true)
                }
                setArchiveActionError("此会话已归档。")
                return
            }
        }
        // From here a failure may mean the command reached the relay, so errors are no longer
        // plainly final.
        submitted = true
        val result = client.call(command, ref.params())
        require(result.getBoolean("archived") == archived)
        if (connection === binding) finishArchive(change)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (connection !== binding) return
        // Only a failure before sending, or a rejection known to be undelivered, is reported as
        // final.
        if (!submitted || error is RelayRejected && !error.deliveryUnknown) {
            setArchiveActionError(describe(error))
            return
        }
        pendingArchive = change
        setArchiveActionError("结果尚未确认，正在向电脑核对。")
        reconcileArchive(connection, client, change)
    } finally {
        if (connection === binding) {
            writeVersion++
            setArchiveInProgress(null)
            refreshNow()
        }
    }
}
