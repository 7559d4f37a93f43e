/*
 * Renders the action buttons for a new-conversation draft in a flow row, picking which appear from
 * the delivery status and enabling them from connectivity, the controller's busy flag and any
 * pending stop request. Each button only calls an AppController method, so nothing is stored here.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.alvefen.mobile.AppController
import com.alvefen.mobile.DeliveryStatus
import com.alvefen.mobile.NewConversationDraft
import com.alvefen.mobile.Snapshot

internal class NewConversationFlowRowContent(
    private val status: DeliveryStatus,
    private val controller: AppController,
    private val draft: NewConversationDraft,
    private val online: Boolean,
    private val stopRequested: Boolean,
    private val snapshot: Snapshot,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        if (status == DeliveryStatus.FAILED || status == DeliveryStatus.UPLOAD_FAILED || status == DeliveryStatus.CANCELLED) {
            TextButton({ controller.retryNewConversation() }, enabled = !controller.working) { Text("重试上传") }
        }
        // A null label hides the second button; UNCONFIRMED gets one only when the snapshot
        // supports creation receipts, and FAILED shows this button alongside the retry one.
        val resendLabel = when (status) {
            DeliveryStatus.FAILED -> "重试发送"
            DeliveryStatus.UPLOAD_FAILED, DeliveryStatus.UPLOAD_WAITING -> "重试上传"
            DeliveryStatus.UNCONFIRMED -> if (snapshot.supportsCreationReceipts) "核对创建结果" else null
            else -> null
        }
        if (resendLabel != null) {
            TextButton(
                { controller.resendNewConversation() },
                enabled = online && !controller.working,
                content = { Text(resendLabel) },
            )
        }
        // Giving up on an unconfirmed creation needs a recorded session id and a connection, but
        // not an idle controller.
        if (status == DeliveryStatus.UNCONFIRMED && draft.unconfirmedSessionId != null) {
            TextButton({ controller.forgetUnconfirmedNewConversation() }, enabled = online) {
                Text("我确认没有创建，放弃草稿")
            }
        }
        if (status == DeliveryStatus.UPLOADING || status == DeliveryStatus.UPLOAD_WAITING) {
            TextButton({ controller.stopNewConversationAttachmentUpload() }, enabled = !stopRequested) {
                Text("停止上传")
            }
        }
    }
}
