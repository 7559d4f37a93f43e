/*
 * Decides what the app's root shows and drives the update prompts on top of it. The choices are a
 * startup spinner, the sign-in screen, or the workspace for the current account. Remembered state
 * is fed by effects that watch the controller, the accounts and the update state: readiness, the
 * open update dialog mode and a pending announcement. While the app is usable, signed in and
 * resumed, a loop keeps refreshing the membership subscription. The update dialog and the
 * manual-update dialog are drawn after the main Box, so they sit above it and work on the same
 * state.
 */
package com.alvefen.mobile.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.alvefen.mobile.AppController
import com.alvefen.mobile.Logo
import com.alvefen.mobile.accounts.AccountController
import com.alvefen.mobile.accounts.SignInScreen
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.muted
import com.alvefen.mobile.updates.AppUpdates
import com.alvefen.mobile.updates.UpdateDialog
import com.alvefen.mobile.updates.UpdateDialogMode
import com.alvefen.mobile.updates.UpdateState

import kotlinx.coroutines.delay

@Suppress("LongMethod")
@Composable
internal fun RootScreen(
    controller: AppController,
    accounts: AccountController,
    binding: Binding,
    updateState: UpdateState,
    updates: AppUpdates
) {
    val updateSnackbar = remember { SnackbarHostState() }
    // When true, the manual-update dialog is shown. The workspace callback sets it.
    var showManualUpdate by remember { mutableStateOf(false) }
    // Holds the last result of the subscription refresh. It is forced back to false whenever the
    // refresh loop restarts or stops, so a result from another account or from an earlier resume
    // never carries over.
    var membershipFresh by remember { mutableStateOf(false) }
    // A null value means no update dialog is open. REQUIRED also hides all main content.
    var updateMode by remember { mutableStateOf<UpdateDialogMode?>(null) }
    var canUseLocalApp by remember { mutableStateOf(false) }
    var automaticAnnouncement by remember { mutableStateOf<Long?>(null) }
    val accountId = accounts.account?.id
    val signedViewLifecycle = LocalLifecycleOwner.current.lifecycle
    val membershipSubscription = accounts.subscription

    // snapshotFlow emits only when requiredVersion changes. A non-null value replaces any MANUAL
    // or AUTOMATIC mode that is already open.
    LaunchedEffect(updateState) {
        snapshotFlow { updateState.requiredVersion }
            .collect { if (it != null) updateMode = UpdateDialogMode.REQUIRED }
    }
    // This runs again each time canUseLocalApp flips. A non-null result counts as an announcement
    // on screen and keeps the workspace flag false until the dialog is dismissed.
    LaunchedEffect(updateState, canUseLocalApp) {
        automaticAnnouncement = updateState.markAutomaticAnnouncementPresentedIfEligible(canUseLocalApp)
    }
    // This runs on first composition and on every new manualCheckRequest value. It opens the
    // MANUAL dialog only if no mode is set, so an open REQUIRED or AUTOMATIC dialog stays as it
    // is.
    LaunchedEffect(updateState.manualCheckRequest) {
        canUseLocalApp = canUseLocalApp(controller, accounts)
        updates.check(); updateMode = updateMode ?: UpdateDialogMode.MANUAL
    }
    // The keys restart collection when these values change. Inside, snapshotFlow re-evaluates
    // readiness from the snapshot state it reads, the same readiness the manual check takes.
    LaunchedEffect(controller.applicationReady, controller.keychainBlocked, accounts.loading, accounts.account, accounts.switchingAccount, accounts.pendingSession) {
        snapshotFlow { canUseLocalApp(controller, accounts) }.collect { ready ->
            canUseLocalApp = ready; if (ready) updateMode = updateMode ?: UpdateDialogMode.AUTOMATIC
        }
    }
    LaunchedEffect(canUseLocalApp, accountId, signedViewLifecycle, membershipSubscription) {
        membershipFresh = false
        if (canUseLocalApp && accountId != null) {
            // 应用在后台时暂停刷新，回到前台后立即刷新。
            signedViewLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // When the lifecycle drops below RESUMED, repeatOnLifecycle cancels this block.
                // The finally then clears freshness while the app is in the background.
                try {
                    while (true) {
                        membershipFresh = membershipSubscription.refresh()
                        delay(if (membershipSubscription.status?.pending == null) 30_000 else 5_000) // 有待处理状态时更频繁地轮询。
                    }
                } finally {
                    membershipFresh = false
                }
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        when {
            // This branch is checked first, so a required update leaves nothing behind its dialog,
            // even when signed in.
            updateMode == UpdateDialogMode.REQUIRED -> Unit
            canUseLocalApp && !controller.starting -> {
                when {
                    // Keying on the account id throws away the workspace's remembered state when
                    // the account changes. The boolean is true only when membership is fresh, no
                    // update dialog is open and no announcement is pending.
                    accounts.account != null && !accounts.switchingAccount && accounts.pendingSession == null -> key(accounts.account?.id) {
                        WorkspaceScreen(
                            controller,
                            binding,
                            membershipFresh && updateMode == null && automaticAnnouncement == null
                        ) { showManualUpdate = true }
                    }
                    else -> SignInScreen(accounts, controller.actionError, controller::retry)
                }
            }
            else -> Column(
                Modifier.fillMaxSize().safeDrawingPadding(),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Logo(52)
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                Text("正在启动 AlveFen…", style = MaterialTheme.typography.bodyMedium, color = muted)
            }
        }
        // The snackbar host exists only once the app is usable.
        if (canUseLocalApp) SnackbarHost(updateSnackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }

    // On dismiss, the announcement is captured before it is cleared. Only one follow-up runs, in
    // this order: an announcement is dismissed first, otherwise an AUTOMATIC prompt marks the
    // current version seen. A MANUAL or REQUIRED dismissal triggers nothing further.
    updateMode?.let { mode ->
        UpdateDialog(
            updates = updates,
            mode = mode,
            onDismiss = {
                val presentedAnnouncement = automaticAnnouncement
                automaticAnnouncement = null
                updateMode = null; showManualUpdate = false
                if (presentedAnnouncement != null) updates.dismissAnnouncement()
                else if (mode == UpdateDialogMode.AUTOMATIC) updates.available?.let { updates.markSeen(it.code) }
            },
        )
    }

    // The workspace's update request opens the manual update dialog; dismissing closes only this
    // dialog.
    if (showManualUpdate) {
        UpdateDialog(
            updates = updates,
            mode = UpdateDialogMode.MANUAL,
            onDismiss = { showManualUpdate = false },
        )
    }
}

/**
 * The local app is usable once the controller is ready, the keychain can be read and the saved
 * account session has been loaded.
 */
private fun canUseLocalApp(controller: AppController, accounts: AccountController): Boolean =
    controller.applicationReady && !controller.keychainBlocked && !accounts.loading
