/*
 * Renders the account's computers inside a settings group, with a placeholder line when there are
 * none. Each computer gets a connection state, a one-line status and trailing buttons for cancel,
 * connect, retry or take over, and remove. All actions go through the shared controller or the
 * passed callbacks. Remove does not act at once: it writes a DeviceConfirmation into the shared
 * confirmation state, and that confirmation's action is what calls controller.revoke("host", id).
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvefen.mobile.muted
import com.alvefen.mobile.settings.SettingsDivider

internal class DeviceListGroupContent(
    private val devices: AccountDevices,
    private val controller: AccountController,
    private val selectedMacId: String?,
    private val opening: AccountMac?,
    private val onSelect: (AccountMac) -> Unit,
    private val blocked: Boolean,
    private val manageDevices: Boolean,
    private val confirmation: MutableState<DeviceConfirmation?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The placeholder depends only on whether the controller has finished loading devices, so
        // an empty list reads as "no computers" only after loading.
        if (devices.macs.isEmpty()) Text(
            text = if (controller.devicesLoaded) "暂无电脑" else "正在获取设备\u2026",
            modifier = Modifier.padding(16.dp),
            color = muted,
            fontSize = 14.sp,
        )
        // The selected computer is listed first
        val selectedFirst = devices.macs.sortedBy { mac -> mac.id != selectedMacId }
        // sortedBy is stable and false sorts before true, so only the selected computer moves to
        // the top and the rest keep their original order.
        for (indexed in selectedFirst.withIndex()) {
            val index = indexed.index
            val mac = indexed.value
            // The divider goes before every row but the first, so dividers only ever sit between
            // two rows.
            if (index != 0) SettingsDivider()
            val row = deviceConnectionRow(mac.id, selectedMacId, opening?.id)
            // This is true only when some other device controls the computer: a null controller or
            // this phone's own id gives false.
            val externalOccupied = mac.controller?.id != controller.phoneId && mac.controller != null
            // A failed connection is shown only on the row whose macId matches it and is ignored
            // everywhere else.
            val failure = controller.failedConnection?.takeIf { failed -> failed.macId == mac.id }
            // The branch order sets priority: connection state beats a failure, a failure beats
            // offline, and offline beats occupied. For example, an offline computer with a
            // matching failure shows the failure message rather than "离线".
            val status = when {
                row == DeviceConnectionRow.CONNECTED && mac.online -> "已连接此手机"
                row == DeviceConnectionRow.CONNECTED -> "当前连接 \u00b7 离线"
                row == DeviceConnectionRow.CONNECTING -> "正在连接\u2026"
                failure != null -> failure.message
                !mac.online -> "离线"
                externalOccupied -> "在线 \u00b7 ${mac.controller?.name} 正在使用"
                else -> "在线 \u00b7 可连接"
            }
            // Both connected and connecting rows are drawn as selected.
            DeviceRow(
                name = mac.name,
                status = status,
                icon = laptopIcon,
                selected = row != DeviceConnectionRow.IDLE,
                trailing = {
                    DeviceConnectionIndicator(row, "当前电脑")
                    when (row) {
                        DeviceConnectionRow.CONNECTING -> {
                            // The cancel callback is remembered per controller, so the same lambda
                            // survives recompositions.
                            val dismiss = remember(controller) {
                                controller::cancelSwitch
                            }
                            // The button is disabled while a commit or cancel is in progress,
                            // which stops a second cancel from being sent.
                            TextButton(
                                onClick = dismiss,
                                enabled = !controller.committing && !controller.canceling,
                                content = {
                                    Text(if (controller.canceling) "正在取消\u2026" else "取消")
                                },
                            )
                        }

                        DeviceConnectionRow.IDLE -> {
                            // The connect lambda is rebuilt only when onSelect or this computer
                            // changes.
                            val connect = remember(onSelect, mac) { { onSelect(mac) } }
                            // It is enabled only when the computer is online and the list is not
                            // blocked. The label prefers "重试" after a failure and otherwise "接管"
                            // when another device holds the computer.
                            TextButton(
                                onClick = connect,
                                enabled = mac.online && !blocked,
                                content = {
                                    Text(
                                        when {
                                            failure != null -> "重试"
                                            externalOccupied -> "接管"
                                            else -> "连接"
                                        }
                                    )
                                },
                            )
                        }

                        else -> Unit
                    }
                    if (!manageDevices) Unit
                    else {
                        // This only fills in the confirmation state, and the revoke runs only if
                        // that confirmation's action is invoked.
                        val revoke = remember(
                            mac,
                            controller,
                        ) {
                            {
                                confirmation.value = DeviceConfirmation(
                                    title = "移除${mac.name}？",
                                    message = "此电脑将从 AlveFen 账户移除，并断开与手机的连接。",
                                    confirmLabel = "移除",
                                    action = { controller.revoke("host", mac.id) },
                                )
                            }
                        }
                        // When managing devices, the remove button appears on every row, including
                        // the connected or connecting one.
                        TextButton(
                            onClick = revoke,
                            enabled = !blocked,
                            content = { Text("移除") },
                        )
                    }
                },
            )
        }
    }
}
