/*
 * Sends an approval-mode change to the relay and, when the reply names a known mode, stores that
 * confirmed mode in the open session's approval settings.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayRejected

internal suspend fun AppController.setApprovalModeCall(
    ref: SessionRef,
    mode: ApprovalMode,
    connection: Binding,
    visit: Long,
    client: RelayClient
) {
    try {
        val result = client.call(
            "setApprovalMode",
            ref.params().put("approvalMode", mode.wire)
        )
        val confirmed = ApprovalMode.from(result.optString("approvalMode"))
            ?: throw RelayRejected("电脑尚未确认审批模式，请刷新会话。", true)
        // The reply is applied only if the binding, conversation visit and selected session are
        // unchanged, so a late reply cannot alter another view.
        if (binding === connection && visit == conversationVisit && selected == ref) {
            session = session?.takeIf { it.ref == ref }?.let { current ->
                current.copy(approvalSettings = current.approvalSettings?.copy(confirmed))
            }
        }
    } finally {
        // Clears the pending change after success, rejection or cancellation alike.
        setApprovalModeChange(null)
    }
}
