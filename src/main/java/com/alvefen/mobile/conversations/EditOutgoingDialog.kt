/*
 * Shows a dialog for editing the text of an outgoing message, then saving it or resending it if
 * delivery failed. The draft text lives in saveable state keyed by the message id. The confirm
 * button is enabled only when the draft has content and, for messages that are not being resent,
 * differs from the original. A note below the field explains a blocked edit or how a resend
 * behaves.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.DeliveryStatus
import com.alvefen.mobile.OutgoingMessage

@Composable
internal fun EditOutgoingDialog(
    message: OutgoingMessage,
    canSubmit: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded once per message id.
    var text by rememberSaveable(message.id) { mutableStateOf(message.text) }
    // A failed message may be resent unchanged. For any other status, a draft of " hi " against an
    // original "hi" trims to equal, so the button stays disabled. onSave still receives the
    // untrimmed draft.
    val resending = message.status == DeliveryStatus.FAILED
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Needs content (or attachments to resume with) and, unless resending, an actual change.
            TextButton(
                enabled = canSubmit && message.editable && (
                    text.isNotBlank() || message.resumeOnSend && message.attachments.isNotEmpty()
                ) && (
                    resending || text.trim() != message.text
                ),
                onClick = { onSave(text) },
            ) {
                // The button label comes from the message and the resending flag.
                EditOutgoingDialogLabel(message, resending)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑消息") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is capped at 15000 characters, so a longer paste keeps only its first
                // 15000.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(15000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("消息") },
                    maxLines = 6,
                    minLines = 2,
                )
                // Editability is checked first, so at most one note shows, and the mode note only
                // for editable messages.
                if (!message.editable) {
                    Text("这条消息的发送状态已变化，当前无法修改。", style = MaterialTheme.typography.bodySmall)
                } else if (message.retryFollowingMacMode) {
                    Text(
                        "重发将沿用电脑上当前会话的工作模式和模型。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
