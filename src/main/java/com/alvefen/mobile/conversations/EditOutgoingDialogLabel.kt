/*
 * Chooses the save button label shown in the outgoing-message edit dialog.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.alvefen.mobile.OutgoingMessage

@Composable
internal fun RowScope.EditOutgoingDialogLabel(message: OutgoingMessage, resending: Boolean) {
    Text(
        when {
            message.retryFollowingMacMode -> "跟随电脑重发"
            resending -> "保存并发送"
            else -> "保存修改"
        }
    )
}
