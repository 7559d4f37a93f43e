/*
 * Builds the sign-in screen and the helpers that clean up email codes, count down to a code
 * deadline and recognise phone numbers. SignInScreen reads all of its state from AccountController
 * (pendingSession, switchingAccount, operationNeedsSignIn, busy, error) and sends
 * cancelAccountSwitch and retryDeviceOperation back to it. When a pending session exists and its
 * operation does not need sign-in, the screen shows a waiting panel with a retry button. Otherwise
 * it hands off to SignInContent. The phone helpers chain together: compactPhone strips separators,
 * smsLoginNumber tries the mainland pattern, and phoneSignInNumber falls back to international
 * numbers depending on the step.
 */
package com.alvefen.mobile.accounts

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.alvefen.mobile.AlveFenPrimaryButton
import com.alvefen.mobile.Notice
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex
import kotlin.text.take
import kotlin.text.trim

private val emailFormat = Regex("[^\\s@\\p{Cntrl}]+@[^\\s@\\p{Cntrl}]+\\.[^\\s@\\p{Cntrl}]+")

internal const val emailCodeLength = 6

internal const val resendSeconds = 60

/**
 * This is ten minutes, or 600,000 ms.
 */
internal const val codeLifetimeMillis = 10L * 60L * 1000L

private val pill = RoundedCornerShape(28.dp)

/**
 * Only ASCII digits survive, then the first six are kept, so "12 34-567" becomes "123456".
 * Full-width digits are dropped.
 */
fun emailCodeDigits(value: String): String =
    value.filter { it in '0'..'9' }.take(emailCodeLength)

/**
 * Rounds the remaining milliseconds up to whole seconds. For example, 1,001 ms left gives 2, 1,000
 * gives 1, and a deadline already passed gives 0 instead of a negative number.
 */
fun emailCodeSecondsLeft(deadline: Long, now: Long): Int =
    ((deadline - now).coerceAtLeast(0L) + 999L).div(1_000L).toInt()

/**
 * Allows an optional +86 prefix followed by 11 digits starting with 1. Group 1 captures only those
 * 11 digits.
 */
private val smsLoginFormat = Regex("""(?:\+86)?(1[0-9]{10})""")
/**
 * A plus sign followed by 8 to 15 digits, where the first digit is never 0.
 */
private val internationalPhoneFormat = Regex("""\+[1-9][0-9]{7,14}""")

/**
 * Trims the value, then removes spaces, parentheses and hyphens, so "+86 (138) 0000-0000" becomes
 * "+8613800000000".
 */
private fun compactPhone(value: String) =
    value.trim().filterNot { it in " ()-" }

/**
 * Because of matchEntire, the whole compacted string must match. The result always carries the +86
 * prefix, whether or not the input had it, so "13800000000" becomes "+8613800000000".
 */
fun smsLoginNumber(value: String): String? =
    smsLoginFormat.matchEntire(compactPhone(value))?.groupValues?.get(1)?.let { "+86$it" }

// Mainland numbers are accepted on every step; international numbers only outside the address and code steps.
fun phoneSignInNumber(value: String, step: SignInStep): String? {
    smsLoginNumber(value)?.let { return it }
    if (step == SignInStep.ADDRESS || step == SignInStep.CODE) return null

    val number = compactPhone(value)
    return number.takeIf { it.matches(internationalPhoneFormat) }
}

/**
 * A new password needs at least 8 characters; the fields already cap it at 256.
 */
fun validPassword(value: String): Boolean = value.length >= 8

@Composable
internal fun SignInScreen(
    controller: AccountController,
    message: String?,
    dismissMessage: () -> Unit,
) {
    val activity = LocalActivity.current
    val window = activity?.window
    // Dark status bar icons on the white background, restored when the screen leaves.
    DisposableEffect(window) {
        val windowInsetsController = window?.let {
            WindowCompat.getInsetsController(it, it.decorView)
        }
        // The current appearance is saved so onDispose can restore it. It falls back to true when
        // there is no window.
        val previousLightStatusBars = windowInsetsController?.isAppearanceLightStatusBars ?: true
        windowInsetsController?.isAppearanceLightStatusBars = true
        onDispose {
            windowInsetsController?.isAppearanceLightStatusBars = previousLightStatusBars
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 430dp and the column scrolls, so content stays reachable when
        // imePadding shrinks the space for the keyboard.
        val columnModifier = Modifier
            .widthIn(max = 430.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 12.dp)
        Column(
            columnModifier,
            horizontalAlignment = Alignment.Start,
        ) {
            message?.let { Notice(it, onDismiss = dismissMessage) }
            val pendingSession = controller.pendingSession
            // The cancel option appears only while switching, and only when there is no pending
            // session or its operation still needs sign-in. While busy, the back press is not
            // intercepted.
            if (controller.switchingAccount && (pendingSession == null || controller.operationNeedsSignIn)) {
                BackHandler(enabled = !controller.busy) { controller.cancelAccountSwitch() }
                TextButton(
                    onClick = controller::cancelAccountSwitch,
                    enabled = !controller.busy,
                ) { Text("取消切换") }
            }
            if (pendingSession != null && !controller.operationNeedsSignIn) {
                // A missing operation or claim counts as a manual logout, and this choice decides
                // the title, body and retry label below.
                val manualLogout = pendingSession.operation?.claim == null
                LoginBrand(this@BoxWithConstraints.maxHeight, compact = true)
                Spacer(Modifier.height(24.dp))
                Text(
                    if (manualLogout) "等待确认退出" else "等待确认设备登记",
                    color = ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (manualLogout) {
                        "确认后，此手机将从 ${pendingSession.account.maskedIdentity} 退出。"
                    } else {
                        "请完成设备登记以使用 ${pendingSession.account.maskedIdentity}。"
                    },
                    color = muted,
                )
                controller.error?.let {
                    Spacer(Modifier.height(12.dp))
                    Notice(it)
                }
                Spacer(Modifier.height(20.dp))
                AlveFenPrimaryButton(
                    if (manualLogout) "重试退出" else "重试设备登记",
                    onClick = controller::retryDeviceOperation,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !controller.busy,
                )
            } else {
                // In this branch a non-null pendingSession means operationNeedsSignIn is true. The
                // notice appears only when there is no claim.
                pendingSession?.let {
                    if (it.operation?.claim == null) {
                        Notice("请使用原账号 ${it.account.maskedIdentity} 登录以确认解绑。")
                    }
                }
                SignInContent(controller, this@BoxWithConstraints.maxHeight)
            }
        }
    }
}
