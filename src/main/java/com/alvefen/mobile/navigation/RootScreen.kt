/*
 * Builds the app's top-level screen from an AppController. It starts lifecycle-bound effects that
 * sync the account, reconnect, run update checks and restore or refresh sign-in, and it picks
 * which update dialog to show. WorkspaceScreen then chooses one main view: a new-conversation
 * draft, an open conversation, settings, the dashboard for the chosen computer, or the account
 * home. It also owns the dialogs for switching computers, the renewal reminder and the membership
 * prompt. AppSettings feeds SettingsScreen with controller state and turns the monitoring service
 * on or off, including the notification permission request. When canUseApp is false, most effects
 * return early and back presses are swallowed.
 */
package com.alvefen.mobile.navigation

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alvefen.mobile.AppController
import com.alvefen.mobile.AttachmentFileActions
import com.alvefen.mobile.ConversationTheme
import com.alvefen.mobile.MonitoringService
import com.alvefen.mobile.Notice
import com.alvefen.mobile.accounts.AccountDeviceHome
import com.alvefen.mobile.accounts.AccountDevices
import com.alvefen.mobile.accounts.AccountMac
import com.alvefen.mobile.accounts.AccountSummary
import com.alvefen.mobile.accounts.DevicePickerDialog
import com.alvefen.mobile.accounts.MembershipScreen
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.conversationBackground
import com.alvefen.mobile.conversations.Dashboard
import com.alvefen.mobile.conversations.DashboardSessionSort
import com.alvefen.mobile.settings.ArchivedSessionsContent
import com.alvefen.mobile.settings.ProjectSettingsContent
import com.alvefen.mobile.settings.SettingsPage
import com.alvefen.mobile.settings.SettingsScreen
import com.alvefen.mobile.settings.SettingsBackground
import com.alvefen.mobile.settings.SubscriptionContent
import com.alvefen.mobile.updates.UpdateDialog
import com.alvefen.mobile.updates.UpdateDialogMode
import com.alvefen.mobile.updates.UpdateInstaller
import java.util.Date

/**
 * Reads binding, accounts and updates from the controller on each recomposition, so every
 * LaunchedEffect below restarts when one of its keys changes.
 */
@Composable
fun RootScreen(controller: AppController) {
    val binding = controller.binding
    val accounts = controller.accounts
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    val updates = controller.updates
    val canUseApp = updates.canUseApp
    val subscription = accounts.subscription
    val accountId = accounts.account?.id
    // Runs again on every account change, including the change to null on sign-out.
    LaunchedEffect(accountId) { controller.syncAccount(accountId) }
    // Keyed on accountId, so a different account starts unchecked. Plain remember does not survive
    // activity recreation, so the flag resets then.
    var returnVisitChecked by remember(accountId) { mutableStateOf(false) }
    LaunchedEffect(accountId, subscription.returnVisit, canUseApp, lifecycle) {
        if (!canUseApp || accountId == null) return@LaunchedEffect
        // The block runs on every resume, but the flag limits subscription.refresh to once per
        // accountId. A restart caused by returnVisit or canUseApp finds the flag already set and
        // skips the refresh.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!returnVisitChecked) {
                returnVisitChecked = true
                subscription.refresh()
            }
        }
    }
    // Re-evaluated whenever the binding, the lock state or the lifecycle owner changes.
    LaunchedEffect(binding, canUseApp, lifecycle) {
        refreshOnStart(binding, canUseApp, lifecycle, controller)
    }
    // Account polling runs only while the app is usable, started and signed in.
    LaunchedEffect(canUseApp, controller.starting, accountId, lifecycle) {
        pollAccountsWhenActive(canUseApp, controller, accounts, lifecycle)
    }
    LaunchedEffect(updates, lifecycle) {
        watchUpdatesOnResume(lifecycle, updates)
    }

    // On unlock, the deep link, notification launch and notification target are processed in this
    // order. A first composition with canUseApp false calls stopForLocked straight away.
    LaunchedEffect(canUseApp) {
        if (canUseApp) {
            controller.syncPendingDeepLink()
            controller.checkNotificationLaunch()
            controller.syncNotificationTarget()
        } else {
            controller.stopForLocked()
        }
        openDeferredUpdate(canUseApp, controller)
    }
    // Keys include starting, so this effect reruns when startup ends as well as when the account
    // or lock state changes.
    LaunchedEffect(accounts.account?.id, controller.starting, canUseApp, lifecycle) {
        val authenticationChanged =
            controller.starting && accounts.account == null
        // lockVersion is captured before the possible refresh, so confirmLocked runs only if the
        // version is unchanged afterwards. If a new lock request bumps it in the meantime,
        // confirmation is skipped.
        val version = controller.lockVersion
        if (authenticationChanged && controller.localSessionRevoked) accounts.refresh()
        if (
            authenticationChanged &&
            controller.lockPending &&
            controller.lockVersion == version
        ) {
            controller.confirmLocked()
        }
        if (!canUseApp) return@LaunchedEffect
        // Each time the app returns to STARTED, a signed-out state tries restore and a signed-in
        // state refreshes. When locked, nothing repeats.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            if (accounts.account == null) accounts.restore() else accounts.refresh()
        }
    }

    // Saveable, so an update dialog the user opened survives activity recreation.
    val manualPromptState = rememberSaveable { mutableStateOf(false) }
    var manualPrompt by manualPromptState
    val automaticNotice = updates.automaticNotice
    LaunchedEffect(
        automaticNotice,
        manualPrompt,
        controller.starting,
        lifecycle
    ) {
        // The automatic notice is held back while the manual dialog is up or the controller is
        // still starting. Marking it announced on resume sets announcedPopup, which shows the
        // AUTOMATIC dialog below.
        markAnnouncedWhenResumed(automaticNotice, controller, lifecycle, manualPromptState, updates)
    }

    // Priority: nothing before the first check completes, then REQUIRED, then MANUAL, then
    // AUTOMATIC. AUTOMATIC needs announcedPopup to equal the available code. For example,
    // announcedPopup 42 with available code 42 shows it, while no available update gives null.
    val dialog = when {
        !updates.initialCheckComplete -> null
        updates.required -> UpdateDialogMode.REQUIRED
        manualPrompt -> UpdateDialogMode.MANUAL
        updates.announcedPopup != null &&
            updates.announcedPopup == updates.available?.code -> UpdateDialogMode.AUTOMATIC
        else -> null
    }
    val snackbarHost = remember { SnackbarHostState() }
    val installError = updates.installError
    // While any dialog is shown the snackbar is skipped. When the dialog closes, dialog becomes
    // null and the effect reruns, showing the error if it is still set.
    LaunchedEffect(installError, dialog) {
        val message = installError ?: return@LaunchedEffect
        if (dialog == null) snackbarHost.showSnackbar(message)
    }
    // When locked, back presses are consumed by an empty handler and go nowhere.
    BackHandler(enabled = !canUseApp) {}
    // The conversation background is used only when the app is usable and a conversation or draft
    // is open. During startup the theme background is used, and the settings background otherwise.
    val screenBackground = when {
        canUseApp && (
            controller.selected != null ||
                controller.newConversationDraft != null
        ) -> conversationBackground
        controller.starting -> MaterialTheme.colorScheme.background
        else -> SettingsBackground
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = screenBackground
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The trailing lambda lets inner screens open the manual update dialog.
            WorkspaceScreen(controller, binding, canUseApp) { manualPrompt = true }
            SnackbarHost(
                hostState = snackbarHost,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
            )
        }
    }
    // Composed only when usable, so attachment actions are torn down while locked.
    if (canUseApp) {
        AttachmentFileActions(controller)
    }
    when (dialog) {
        null -> {}
        UpdateDialogMode.REQUIRED -> UpdateDialog(updates, dialog)
        // REQUIRED gets no dismiss callback. AUTOMATIC dismissal closes the automatic notice.
        UpdateDialogMode.AUTOMATIC -> UpdateDialog(updates, dialog, updates::dismissAnnouncement)
        UpdateDialogMode.MANUAL -> {
            // Remembered so UpdateDialog receives the same lambda instance across recompositions.
            val dismiss = remember { { manualPrompt = false } }
            UpdateDialog(updates, dialog, dismiss)
        }
    }
    // Composed whatever the dialog state, so an install continues when dialogs close.
    UpdateInstaller(updates)
}

/**
 * Shows exactly one main view, chosen by the if/else chain further down, and layers the dialogs
 * over it.
 */
@Composable
internal fun WorkspaceScreen(
    controller: AppController,
    binding: Binding?,
    canUseApp: Boolean,
    openUpdates: () -> Unit,
) {
    val accounts = controller.accounts
    // Null means settings is closed. Otherwise it holds the dialogueNavigationVersion seen when
    // settings opened, and isSettingsOpen compares it with the current version.
    var settingsVisitVersion by rememberSaveable { mutableStateOf<Int?>(null) }
    var settingsPage by rememberSaveable { mutableStateOf(SettingsPage.MENU) }
    // macSwitch waits for confirmation because another phone controls the computer.
    // pendingWorkspaceSwitch is blocked by uploads, sessionSwitch is blocked by a busy workspace,
    // and switchLater means the user chose to switch later.
    var macSwitch by remember { mutableStateOf<AccountMac?>(null) }
    var pendingWorkspaceSwitch by remember { mutableStateOf<AccountMac?>(null) }
    var switchLater by remember { mutableStateOf(false) }
    var sessionSwitch by remember { mutableStateOf<AccountMac?>(null) }
    val devicePickerState = rememberSaveable { mutableStateOf(false) }
    var devicePicker by devicePickerState
    var membershipDialog by rememberSaveable { mutableStateOf(false) }
    val conversationSelection = controller.conversationSelection
    val selectedSession = conversationSelection?.ref
    val newConversationDraft = controller.newConversationDraft
    val workspaceMachineId = controller.workspaceMacId
    // Keyed on the computer id, so switching computers gives a fresh scroll position. The agent
    // filter and sort below reset for the same reason.
    val sessionListState = key(workspaceMachineId) { rememberLazyListState() }
    var dashboardAgentFilter by rememberSaveable(workspaceMachineId) { mutableStateOf<String?>(null) }
    var dashboardSort by rememberSaveable(workspaceMachineId) {
        mutableStateOf(DashboardSessionSort.RECENT_ACTIVITY)
    }
    val dialogueNavigationVersion = controller.dialogueNavigationVersion
    val settingsOpen = isSettingsOpen(
        settingsVisitVersion,
        dialogueNavigationVersion,
        selectedSession != null || newConversationDraft != null
    )
    // Opening settings stamps the current navigation version, which is what isSettingsOpen is
    // given.
    fun showSettings(page: SettingsPage) {
        settingsPage = page
        settingsVisitVersion = dialogueNavigationVersion
    }
    val openSettingsHome = { showSettings(SettingsPage.MENU) }
    val openDeviceSettings = { showSettings(SettingsPage.DEVICE) }
    // Uploads are checked before busy work. If both hold, only the upload dialog appears.
    // chooseMac on accounts runs only when neither blocks.
    fun switch(mac: AccountMac) {
        if (controller.hasActiveUploads) {
            pendingWorkspaceSwitch = mac
            return
        }
        if (controller.workspaceBusy) {
            sessionSwitch = mac
            return
        }
        accounts.chooseMac(mac)
    }
    // A computer controlled by another phone asks for confirmation first.
    val chooseMac: (AccountMac) -> Unit = { mac ->
        when {
            // takeIf drops a controller whose id is this phone's, so a computer held by this
            // phone, or by nobody, switches directly.
            mac.controller?.takeIf { it.id != accounts.phoneId } != null -> macSwitch = mac
            else -> switch(mac)
        }
    }
    // True while any switch dialog is pending.
    val keepConnectionPending =
        macSwitch != null || pendingWorkspaceSwitch != null || sessionSwitch != null
    // Accounts keep the connection pending while any dialog is open. The first composition, with
    // nothing pending, ends the pause.
    LaunchedEffect(keepConnectionPending) {
        accounts.pauseRecoveryForManualSelection(keepConnectionPending)
    }
    val workspaceBusy = controller.workspaceBusy
    val context = LocalContext.current
    val subscription = accounts.subscription
    val subscriptionAccount = accounts.account?.id
    // Stores the alipayUntil value last shown per account, under keys "alipay:<account id>".
    val reminders = remember(context) {
        context.getSharedPreferences("subscription_reminders", Context.MODE_PRIVATE)
    }
    // Non-null only when the status marks the subscription as renewalEligible.
    val renewableAlipayUntil = subscription.status
        ?.takeIf { it.renewalEligible }
        ?.alipayUntil
    var renewalAlipayUntil by remember { mutableStateOf<Long?>(null) }
    val membershipPrompt = subscriptionAccount != null &&
        controller.membershipPromptAccount == subscriptionAccount
    // The reminder is held back while any other screen, dialog, switch or account or subscription
    // work is active. Turning it on requires all of these to be clear.
    val reminderEnabled = canUseApp &&
        subscriptionAccount != null &&
        !workspaceBusy &&
        !accounts.busy &&
        !accounts.committing &&
        !accounts.canceling &&
        accounts.connectingMac == null &&
        !keepConnectionPending &&
        !devicePicker &&
        !settingsOpen &&
        !membershipDialog &&
        !membershipPrompt &&
        !subscription.working &&
        selectedSession == null &&
        newConversationDraft == null
    LaunchedEffect(
        reminderEnabled,
        renewableAlipayUntil,
        subscriptionAccount
    ) {
        if (!reminderEnabled || renewableAlipayUntil == null || subscriptionAccount == null) {
            return@LaunchedEffect
        }
        // A stored value of 0L means never shown. For example, a stored 1000 against a current
        // 1000 skips the reminder, while a renewal to 2000 shows it again.
        if (reminders.getLong("alipay:$subscriptionAccount", 0L) >= renewableAlipayUntil) {
            return@LaunchedEffect
        }
        // Setting this arms the reminder dialog further down.
        renewalAlipayUntil = renewableAlipayUntil
    }
    // After the user picks "later" and no upload is active and the workspace is not busy, the
    // waiting computer is retried. All switch state is cleared first, so switch can set one of the
    // flags again if a block still holds.
    val uploading = controller.hasActiveUploads
    LaunchedEffect(workspaceBusy, uploading, switchLater, sessionSwitch?.id) {
        if (workspaceBusy || uploading || !switchLater) return@LaunchedEffect
        val mac = sessionSwitch ?: pendingWorkspaceSwitch ?: return@LaunchedEffect
        switchLater = false
        sessionSwitch = null
        pendingWorkspaceSwitch = null
        chooseMac(mac)
    }
    // Back from an open conversation closes it and also forgets any settings visit.
    BackHandler(selectedSession != null) {
        settingsVisitVersion = null
        controller.open(null)
    }
    val topInsets = Modifier
        .safeDrawingPadding()
        .imePadding()

    // A draft wins only when no session is selected. SideEffect clears the settings visit after
    // each composition, so leaving the draft does not reopen settings.
    if (newConversationDraft != null && selectedSession == null) {
        SideEffect { settingsVisitVersion = null }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(topInsets),
            contentAlignment = Alignment.TopStart
        ) {
            // Keyed on the draft id, so a new draft rebuilds the screen state.
            key(newConversationDraft.id) {
                ConversationTheme {
                    DraftFeedbackHost(controller, newConversationDraft, devicePickerState)
                }
            }
        }
    } else if (conversationSelection != null) {
        SideEffect { settingsVisitVersion = null }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(topInsets),
            contentAlignment = Alignment.TopStart
        ) {
            // Keyed on computer and screenRef, so a different conversation or computer gets fresh
            // state.
            key(workspaceMachineId, conversationSelection.screenRef) {
                ConversationTheme {
                    SelectionFeedbackHost(controller, conversationSelection, devicePickerState)
                }
            }
        }
    } else if (settingsOpen) {
        // Closing settings clears the visit version.
        AppSettings(
            controller,
            binding,
            settingsPage,
            chooseMac,
            openUpdates
        ) { settingsVisitVersion = null }
    } else if (workspaceMachineId != null) {
        // Each computer gets its own snackbar host and dashboard state.
        key(workspaceMachineId) {
            val snackbarHost = remember { SnackbarHostState() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(topInsets),
                contentAlignment = Alignment.TopStart
            ) {
                Dashboard(
                    controller,
                    sessionListState,
                    snackbarHost,
                    dashboardAgentFilter,
                    dashboardSort,
                    { dashboardAgentFilter = it },
                    { dashboardSort = it },
                    openSettingsHome,
                    openDeviceSettings,
                    { showSettings(SettingsPage.PROJECTS) },
                    chooseMac
                )
                SnackbarHost(
                    hostState = snackbarHost,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(8.dp)
                )
            }
        }
    } else {
        // Fallback when no computer is selected: the account home, with any pending action error
        // shown above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(topInsets),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            controller.actionError?.let {
                Notice(it, Modifier.padding(horizontal = 16.dp), controller::clearActionError)
            }
            AccountDeviceHome(controller, openSettingsHome, openDeviceSettings, chooseMac)
        }
    }
    if (devicePicker) {
        Dialog({ devicePicker = false }) {
            DevicePickerDialog(accounts, binding, { devicePicker = false }, chooseMac)
        }
    }
    // Confirming still goes through switch, so uploads or busy work can block the change
    // afterwards.
    macSwitch?.let { mac ->
        AlertDialog(
            onDismissRequest = { macSwitch = null },
            confirmButton = {
                TextButton({
                    macSwitch = null
                    switch(mac)
                }) {
                    Text("继续使用")
                }
            },
            dismissButton = {
                TextButton({ macSwitch = null }) {
                    Text("取消")
                }
            },
            title = { Text(mac.name.orEmpty()) },
            text = { Text("这台电脑正由其他手机使用。") }
        )
    }
    pendingWorkspaceSwitch?.let { mac ->
        val deviceName = accounts.devices.macs.firstOrNull {
            it.id == binding?.accountConnection?.macId
        }?.name ?: "当前电脑"
        AlertDialog(
            onDismissRequest = {
                pendingWorkspaceSwitch = null
                switchLater = false
            },
            confirmButton = {
                TextButton({
                    pendingWorkspaceSwitch = null
                    switchLater = false
                    switch(mac)
                }) { Text("重试") }
            },
            dismissButton = {
                TextButton({ switchLater = true }) { Text("之后切换") }
            },
            title = { Text("暂不能切换电脑") },
            text = {
                Text(
                    if (switchLater) "上传完成后切换到 ${mac.name.orEmpty()}。"
                    else "$deviceName 的文件正在上传。等待完成，或先处理文件。"
                )
            }
        )
    }
    // Informational only. OK just clears the request, with no retry.
    sessionSwitch?.let { mac ->
        AlertDialog(
            onDismissRequest = { sessionSwitch = null },
            confirmButton = {
                TextButton({ sessionSwitch = null }) { Text("好") }
            },
            title = { Text("暂不能切换电脑") },
            text = { Text("当前会话正在处理，暂时不能切换到 ${mac.name.orEmpty()}。") }
        )
    }
    // Shown only while reminders are allowed and the armed value still equals the current one. If
    // another UI takes over, the dialog hides but stays armed.
    if (reminderEnabled && renewalAlipayUntil != null && renewalAlipayUntil == renewableAlipayUntil) {
        val activeAlipayUntil = requireNotNull(renewalAlipayUntil)
        // The date is written as soon as the reminder shows, so dismissing it does not bring it
        // back for the same alipayUntil.
        LaunchedEffect(subscriptionAccount, activeAlipayUntil) {
            reminders.edit()
                .putLong("alipay:$subscriptionAccount", activeAlipayUntil)
                .apply()
        }
        AlertDialog(
            onDismissRequest = { renewalAlipayUntil = null },
            confirmButton = {
                TextButton({
                    renewalAlipayUntil = null
                    // "Renew" opens the settings menu.
                    showSettings(SettingsPage.MENU)
                }) { Text("去续费") }
            },
            dismissButton = {
                TextButton({ renewalAlipayUntil = null }) { Text("稍后") }
            },
            title = { Text("支付宝会员即将到期") },
            text = {
                Text(
                    "到期时间：${DateFormat.getDateFormat(context).format(Date(activeAlipayUntil))}"
                )
            }
        )
    }
    // Hidden while the membership dialog is open. Opening the dialog also dismisses the prompt.
    if (membershipPrompt && !membershipDialog) {
        AlertDialog(
            onDismissRequest = controller::dismissMembershipPrompt,
            confirmButton = {
                Button({
                    controller.dismissMembershipPrompt()
                    membershipDialog = true
                }) { Text("查看会员") }
            },
            dismissButton = {
                TextButton(controller::dismissMembershipPrompt) { Text("稍后") }
            },
            title = { Text("会员已到期") },
            text = { Text("开通会员后可继续使用。") }
        )
    }
    if (membershipDialog) {
        // usePlatformDefaultWidth is false so the membership screen can use the full width.
        Dialog(
            onDismissRequest = { membershipDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            MembershipScreen(controller, binding, chooseMac, openUpdates) {
                membershipDialog = false
            }
        }
    }
}

/**
 * Adapts controller state into SettingsScreen's parameters and supplies the notification monitor
 * toggle.
 */
@Composable
internal fun AppSettings(
    controller: AppController,
    binding: Binding?,
    page: SettingsPage,
    onSwitchMac: (AccountMac) -> Unit,
    onOpenUpdates: () -> Unit,
    onCloseSettings: () -> Unit
) {
    val context = LocalContext.current
    val accounts = controller.accounts
    // Follows the service's running flow, so the toggle reflects the real service state.
    val monitorRunning by MonitoringService.running.collectAsState()
    var notificationNotice by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts only if the binding this screen was built with is still the controller's. Any
    // exception from start becomes a notice instead of propagating.
    fun startMonitor() {
        if (binding != null && controller.binding == binding) {
            val failed = runCatching {
                MonitoringService.start(context)
            }.isFailure
            notificationNotice = if (failed) {
                "开启失败，请在 AlveFen 保持前台时重试。"
            } else {
                null
            }
        }
    }
    val monitorPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (controller.binding != binding) return@rememberLauncherForActivityResult
        if (granted) startMonitor()
        else notificationNotice = "系统通知权限已关闭。"
    }
    val macId = binding?.accountConnection?.macId
    // The shown computer comes from workspaceMacId, while macId comes from the connected binding,
    // and the two can differ.
    val mac = accounts.devices.macs.firstOrNull { it.id == controller.workspaceMacId }
    val updates = controller.updates
    // The name falls back from the computer's name to the settings host name, then to a generic
    // label if bound, else null. Online requires the controller to be online and the computer, if
    // known, to be online.
    SettingsScreen(
        updates,
        onOpenUpdates,
        page,
        mac?.name ?: controller.settingsInfo?.hostName ?: binding?.let { "电脑" },
        controller.online == true && (mac == null || mac.online),
        controller.settingsReadAt,
        controller.snapshot.agents,
        controller.settingsInfo,
        controller.settingsRefreshing,
        controller.settingsError,
        controller::refreshSettings,
        if (accounts.account == null) "登录或注册" else "已登录",
        { AccountSummary(accounts) },
        accounts.subscription.status?.activeUntil?.let { "会员有效" },
        { SubscriptionContent(accounts.subscription) },
        { AccountDevices(accounts, macId, onSwitchMac) },
        { onBack -> ArchivedSessionsContent(controller, onBack) },
        controller.online == true &&
            controller.snapshot.supportsProjectManagement,
        { adding, onClose -> ProjectSettingsContent(controller, adding, onClose) },
        monitorRunning,
        notificationNotice,
        { enabled ->
            notificationNotice = null
            // Order: disabling stops the service, then no binding gives a notice, then on API 33+
            // a missing POST_NOTIFICATIONS grant triggers the request, then app notifications
            // being off gives a notice, otherwise the service starts. Below API 33 the permission
            // step is skipped.
            val manager = context.getSystemService(NotificationManager::class.java)
            if (!enabled) {
                MonitoringService.stop(context)
            } else if (binding == null) {
                notificationNotice = "请先连接电脑。"
            } else if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                monitorPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else if (manager?.areNotificationsEnabled() == false) {
                notificationNotice = "系统通知权限已关闭。"
            } else {
                startMonitor()
            }
        },
        {
            // Opens the system notification settings page for this app.
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            )
        },
        controller.working,
        controller.actionError,
        controller::clearActionError,
        onCloseSettings
    )
}
