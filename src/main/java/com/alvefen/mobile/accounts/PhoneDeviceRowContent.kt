/*
 * Draws the trailing part of a phone row. The local phone shows a "本机" label and no button, so it
 * cannot remove itself from here. Any other phone gets a remove button that stores a
 * DeviceConfirmation in the shared state. That confirmation's action calls
 * controller.revoke("phone", id), so nothing is revoked until the action runs. The click lambda is
 * remembered per phone and controller, and the button is disabled while the list is blocked.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.alvefen.mobile.accentInk

internal class PhoneDeviceRowContent(
    private val local: Boolean,
    private val blocked: Boolean,
    private val phone: AccountPhone,
    private val controller: AccountController,
    private val confirmation: MutableState<DeviceConfirmation?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (local) Text("本机", color = accentInk, fontSize = 11.sp)
        else {
            val revoke = remember(
                phone,
                controller,
            ) {
                {
                    confirmation.value = DeviceConfirmation(
                        title = "移除${phone.name}？",
                        message = "此手机将从 AlveFen 账户移除，并断开与电脑的连接。",
                        confirmLabel = "移除",
                        action = {
                            controller.revoke("phone", phone.id)
                        },
                    )
                }
            }
            TextButton(
                onClick = revoke,
                enabled = !blocked,
                content = { Text("移除") },
            )
        }
    }
}
