/*
 * The account screens that navigation and settings show: the account home (the sign-in screen, or
 * the computers to choose), the computer picker dialog, the membership screen, and the account
 * and device pages of settings. They are put together from the sign-in form, the workspace header
 * and menu rows, the device list pieces and the settings pages. Removing a computer or phone first
 * stores a DeviceConfirmation; the device page shows it as a dialog, and only confirming runs its
 * action, which calls revoke.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.AppController
import com.alvefen.mobile.Notice
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import com.alvefen.mobile.navigation.AppSettings
import com.alvefen.mobile.settings.SettingsBadge
import com.alvefen.mobile.settings.SettingsDivider
import com.alvefen.mobile.settings.SettingsGroup
import com.alvefen.mobile.settings.SettingsPage
import com.alvefen.mobile.settings.SettingsValue

/**
 * Shown while no computer is chosen. Signed out, switching account or finishing a device
 * operation, it is the sign-in screen; otherwise the workspace header over the account's computers
 * to connect.
 */
@Composable
fun AccountDeviceHome(
    controller: AppController,
    openSettingsHome: () -> Unit,
    openDeviceSettings: () -> Unit,
    chooseMac: (AccountMac) -> Unit,
) {
    val accounts = controller.accounts
    if (accounts.account == null || accounts.switchingAccount || accounts.pendingSession != null) {
        // RootScreen already shows the app's action error above this screen.
        SignInScreen(accounts, null) {}
        return
    }
    val confirmation = remember { mutableStateOf<DeviceConfirmation?>(null) }
    Column(Modifier.fillMaxSize()) {
        WorkspaceHeader(controller, openSettingsHome, openDeviceSettings, chooseMac)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            accounts.error?.let { Notice(it, onDismiss = accounts::clearError) }
            // Connect, retry, take over and cancel only; removing is left to the device page.
            // The content classes are called directly: passed as a value, their composable invoke is not found.
            SettingsGroup("选择电脑") {
                DeviceListGroupContent(
                    accounts.devices,
                    accounts,
                    controller.binding?.accountConnection?.macId,
                    accounts.connectingMac,
                    chooseMac,
                    accounts.busy || accounts.connectingMac != null,
                    false,
                    confirmation,
                )(this)
            }
        }
    }
}

/**
 * The computer list RootScreen opens in a Dialog, with the rows of the header's device menu. As in
 * that menu, a switch that lands on the chosen Mac closes it.
 */
@Composable
internal fun DevicePickerDialog(
    accounts: AccountController,
    binding: Binding?,
    onDismiss: () -> Unit,
    chooseMac: (AccountMac) -> Unit,
) {
    val committedMacId = binding?.accountConnection?.macId
    val attempt = accounts.connectingMac
    val failure = accounts.failedConnection
    LaunchedEffect(committedMacId, attempt?.id) {
        if (attempt != null && attempt.id == committedMacId) onDismiss()
    }
    Surface(shape = DeviceMenuShape, color = Color.White) {
        Column {
            Text(
                "选择电脑",
                Modifier.padding(start = 15.dp, top = 14.dp, end = 15.dp, bottom = 8.dp),
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            val macs = accounts.devices.macs
            if (macs.isEmpty()) {
                Text(
                    "打开已登录的 macOS 应用后，电脑会自动同步到此处",
                    Modifier.padding(14.dp),
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
            macs.forEach { mac ->
                MacMenuRow(
                    mac = mac,
                    connection = deviceConnectionRow(mac.id, committedMacId, attempt?.id),
                    occupiedByOther = mac.controller != null && mac.controller.id != accounts.phoneId,
                    failure = failure?.takeIf { it.macId == mac.id }?.message,
                    enabled = attempt == null,
                ) {
                    chooseMac(mac)
                }
            }
            HorizontalDivider(color = DeviceMenuLine)
            DeviceMenuFooter("取消", onClick = onDismiss)
        }
    }
}

/**
 * The membership page on its own, for the expired-membership prompt: the settings screen started
 * at its subscription page, so leaving that page closes it.
 */
@Composable
fun MembershipScreen(
    controller: AppController,
    binding: Binding?,
    chooseMac: (AccountMac) -> Unit,
    openUpdates: () -> Unit,
    onClose: () -> Unit,
) {
    AppSettings(controller, binding, SettingsPage.SUBSCRIPTION, chooseMac, openUpdates, onClose)
}

/**
 * Settings account page. Signed out or switching account, it is the sign-in form with the sign-in
 * screen's cancel and retry; signed in, the account with switching account and signing out.
 */
@Composable
internal fun AccountSummary(accounts: AccountController) {
    val account = accounts.account
    if (accounts.switchingAccount && (accounts.pendingSession == null || accounts.operationNeedsSignIn)) {
        TextButton(accounts::cancelAccountSwitch, enabled = !accounts.busy) { Text("取消切换") }
    }
    if (accounts.pendingSession != null && !accounts.operationNeedsSignIn) {
        TextButton(accounts::retryDeviceOperation, enabled = !accounts.busy) { Text("重试设备操作") }
    }
    if (account == null || accounts.switchingAccount) {
        SignInContent(accounts)
        return
    }
    SettingsValue("账号", account.maskedIdentity)
    account.email?.let { SettingsValue("邮箱", it) }
    account.phone?.let { SettingsValue("手机号", it) }
    accounts.error?.let { Notice(it, onDismiss = accounts::clearError) }
    TextButton(accounts::switchAccount, enabled = !accounts.busy) { Text("切换账号") }
    TextButton(accounts::logout, enabled = !accounts.busy) { Text("退出登录", color = Color(0xFFAA3947)) }
}

/**
 * Settings device page: the account's computers with connect, cancel and remove, disconnecting the
 * connected one, and the account's phones with remove, this phone first. The dialog at the end is
 * the host of the pending DeviceConfirmation.
 */
@Composable
internal fun AccountDevices(
    accounts: AccountController,
    macId: String?,
    onSwitchMac: (AccountMac) -> Unit,
) {
    val confirmation = remember { mutableStateOf<DeviceConfirmation?>(null) }
    val devices = accounts.devices
    val blocked = accounts.busy || accounts.connectingMac != null
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsGroup("电脑") {
            DeviceListGroupContent(devices, accounts, macId, accounts.connectingMac, onSwitchMac, blocked, true, confirmation)(this)
        }
        devices.macs.firstOrNull { it.id == macId }?.let { mac ->
            TextButton(accounts::disconnect, enabled = !blocked) { with(DisconnectLabel(mac)) { invoke() } }
        }
        SettingsGroup("手机") {
            devices.phones.sortedWith(PhonesByCurrentComparator(accounts)).forEachIndexed { index, phone ->
                if (index != 0) SettingsDivider()
                val local = phone.id == accounts.phoneId
                DeviceRow(
                    name = phone.name,
                    status = "手机",
                    icon = phoneIcon,
                    selected = local,
                    trailing = { PhoneDeviceRowContent(local, blocked, phone, accounts, confirmation)(this) },
                )
            }
        }
        accounts.error?.let { Notice(it, onDismiss = accounts::clearError) }
    }
    // Confirming closes the dialog first, then runs the action.
    confirmation.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = {
                TextButton({
                    confirmation.value = null
                    pending.action()
                }) { Text(pending.confirmLabel, color = Color(0xFFAA3947)) }
            },
            dismissButton = {
                TextButton({ confirmation.value = null }) { Text("取消") }
            },
            title = { Text(pending.title) },
            text = { Text(pending.message) },
        )
    }
}

/**
 * One computer or phone in a device list: badge, name, status line and the trailing controls. A
 * selected row, the current computer or this phone, gets the selected tint.
 */
@Composable
internal fun DeviceRow(
    name: String,
    status: String,
    icon: ImageVector,
    selected: Boolean,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) SelectedDevice else Color.Transparent)
            .heightIn(min = 60.dp)
            .padding(horizontal = 13.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsBadge(icon)
        Column(Modifier.weight(1f)) {
            Text(name, color = ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(status, color = muted, fontSize = 12.sp, lineHeight = 17.sp)
        }
        trailing()
    }
}
