/*
 * Runs a multi-step sign-in form from one saved SignInMode, whose step and kind decide which
 * inputs, labels and buttons appear. The steps are address entry, code entry in a bottom sheet,
 * password login, and password reset with a code plus a new password. Every step's action goes
 * through the single submit lambda, which checks input locally and then calls requestCode or an
 * AccountController method. Those calls, goBack and selectMode change the mode or the controller
 * state, and the next recomposition redraws the form. The resend cooldown and code expiry are
 * elapsed-realtime deadlines, honoured only while the entered contact and purpose match the last
 * request, and a coroutine ticks a clock once a second so countdowns redraw.
 */
package com.alvefen.mobile.accounts

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import com.alvefen.mobile.Notice
import com.alvefen.mobile.AlveFenPrimaryButton
import com.alvefen.mobile.AlveFenSheet
import kotlinx.coroutines.delay

/**
 * Sign-in form: keeps the form state, works out the step to show and lays out the form, its buttons
 * and the code sheet. The brand is only shown when [brandSize] is given.
 */
@Composable
internal fun SignInContent(controller: AccountController, brandSize: Dp? = null) {
    // Mode, contacts and timing state use rememberSaveable, so they survive activity recreation.
    // The code and password values below use plain remember, so recreation drops them.
    val mode = rememberSaveable { mutableStateOf(SignInMode.EMAIL) }
    val email = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val code = remember { mutableStateOf(TextFieldValue()) }
    val password = remember { mutableStateOf("") }
    val repeatedPassword = remember { mutableStateOf("") }
    // Both are passed to requestCode and compared in sameRequest, so a cooldown or issued code
    // applies only to that same contact and purpose.
    val recentContact = rememberSaveable { mutableStateOf("") }
    val recentPurpose = rememberSaveable { mutableStateOf("") }
    // Both hold SystemClock.elapsedRealtime deadlines in milliseconds, with 0 meaning none.
    // Elapsed realtime keeps counting through wall-clock changes.
    val resendAt = rememberSaveable { mutableLongStateOf(0L) }
    val codeExpiresAt = rememberSaveable { mutableLongStateOf(0L) }
    // Local input errors. This is passed to clearErrors on every edit and shown ahead of
    // controller.error.
    val validationError = remember { mutableStateOf<String?>(null) }
    val inputFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val busy = controller.busy
    val logoutChallenge = controller.verifyingLogoutAccount
    val activeStep = mode.value.step
    val passwordStep = activeStep == SignInStep.PASSWORD
    val resetStep = activeStep == SignInStep.RESET_ADDRESS || activeStep == SignInStep.RESET_CODE
    // codeStep means only RESET_CODE. The sign-in CODE step is verificationStep, and codeEntry
    // covers both.
    val codeStep = activeStep == SignInStep.RESET_CODE
    val kind = mode.value.kind
    val phoneMode = kind == LoginKind.PHONE
    // In phone mode phoneSignInNumber returns the accepted number or null. A null result triggers
    // the phone message in submit.
    val enteredPhone = if (phoneMode) phoneSignInNumber(phone.value, activeStep) else null
    // Falls back to the trimmed raw phone, so a rejected number still shows as typed in labels.
    // Otherwise the trimmed email is used.
    val enteredContact = enteredPhone ?: phone.value.trim().takeIf { phoneMode } ?: email.value.trim()
    // Code requests and verification always target a code step of the same kind. Either reset step
    // maps to RESET_CODE, and every other step maps to CODE.
    val requestMode = mode.value.at(if (resetStep) SignInStep.RESET_CODE else SignInStep.CODE)
    val addressStep = activeStep == SignInStep.ADDRESS
    val verificationStep = activeStep == SignInStep.CODE
    val codeEntry = verificationStep || codeStep
    val requestPurpose = if (resetStep) "reset" else "login"
    val sameRequest = enteredContact.equals(recentContact.value, ignoreCase = true) && requestPurpose == recentPurpose.value
    // A different contact or purpose gets no cooldown, so a new request is allowed at once.
    val retryAt = if (sameRequest) resendAt.longValue else 0L
    // Clock for countdowns. Reading it through state makes each tick recompose the derived values
    // below.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The keys restart the loop when a new deadline is recorded or the entry stops matching. The
    // loop ends by itself once both deadlines pass, so nothing ticks while idle.
    LaunchedEffect(retryAt, sameRequest, codeExpiresAt.longValue) {
        now.longValue = SystemClock.elapsedRealtime()
        // Tick only while the resend cooldown or an issued code is still running.
        while (now.longValue < retryAt || (sameRequest && now.longValue < codeExpiresAt.longValue)) {
            delay(1_000L)
            now.longValue = SystemClock.elapsedRealtime()
        }
    }
    // emailCodeSecondsLeft gets retryAt and the ticking clock. Its result gates the address steps
    // and fills the resend label.
    val countdown = emailCodeSecondsLeft(retryAt, now.longValue)
    // True once a code was issued for this exact request, even if it has since expired.
    val deliveredCode = sameRequest && codeExpiresAt.longValue > 0L
    // Example: with an expiry of 120000 and now at 125000, the code is expired and the code steps
    // are blocked. At now 115000, confirmedCodeCanSubmit is true instead.
    val challengeExpired = deliveredCode && codeExpiresAt.longValue <= now.longValue
    val confirmedCodeCanSubmit = sameRequest && codeExpiresAt.longValue > now.longValue
    // Offers to jump straight to code entry when a cooldown is recorded for this request but no
    // issued code is known.
    val showChallengeAction = !codeEntry && !passwordStep && retryAt > 0L && !deliveredCode
    // Address steps need the cooldown finished or a still-valid code. Code steps need exactly six
    // characters and no expired code, and a code with no known expiry counts as unexpired.
    // RESET_CODE also needs a valid new password typed twice. PASSWORD is always ready, and submit
    // catches an empty password.
    val emailCanSubmit = when (activeStep) {
        SignInStep.ADDRESS -> countdown == 0 || confirmedCodeCanSubmit
        SignInStep.CODE -> code.value.text.length == emailCodeLength && !challengeExpired
        SignInStep.PASSWORD -> true
        SignInStep.RESET_ADDRESS -> countdown == 0 || confirmedCodeCanSubmit
        SignInStep.RESET_CODE -> code.value.text.length == emailCodeLength && !challengeExpired && validPassword(password.value) && password.value == repeatedPassword.value
    }

    // Shared by the main button, IME actions and the sheet. It does nothing while busy or not
    // ready, so taps during a request are dropped.
    val submit: () -> Unit = {
        if (emailCanSubmit && !busy) {
            // Local checks run only outside code entry and stop at the first failure, moving focus
            // to the field at fault. Email is only checked for being blank.
            if (!codeEntry && phoneMode && enteredPhone == null) {
                validationError.value = "请输入中国大陆手机号，首位为 1，第二位为 3-9。"
                inputFocus.requestFocus()
            } else if (!codeEntry && !phoneMode && enteredContact.isBlank()) {
                validationError.value = "请输入有效邮箱地址。"
                inputFocus.requestFocus()
            } else if (passwordStep && password.value.isEmpty()) {
                passwordFocus.requestFocus()
            } else {
                when (activeStep) {
                    // requestCode receives the whole form state, including the timing and
                    // last-request holders, as mutable state.
                    SignInStep.ADDRESS, SignInStep.RESET_ADDRESS -> requestCode(
                        enteredContact, busy, codeEntry, confirmedCodeCanSubmit, requestMode, countdown, controller,
                        kind, requestPurpose, focus, keyboard, validationError, mode, code, password,
                        repeatedPassword, sameRequest, codeExpiresAt, recentContact, recentPurpose, now, resendAt,
                    )
                    // The six-character check uses the raw text, but the code is trimmed before it
                    // is sent.
                    SignInStep.CODE -> {
                        focus.clearFocus()
                        keyboard?.hide()
                        controller.verify(requestMode.kind, enteredContact, code.value.text.trim())
                    }
                    SignInStep.PASSWORD -> {
                        focus.clearFocus()
                        keyboard?.hide()
                        // Password login passes the current mode's kind, not requestMode's.
                        controller.passwordLogin(mode.value.kind, enteredContact, password.value)
                    }
                    SignInStep.RESET_CODE -> {
                        focus.clearFocus()
                        keyboard?.hide()
                        // The code and new password go in one call. The repeat was already matched
                        // in emailCanSubmit.
                        controller.recoverPassword(requestMode.kind, enteredContact, code.value.text.trim(), password.value)
                    }
                }
            }
        }
    }

    // System back steps back through the flow, except while the code sheet is open.
    BackHandler(enabled = !verificationStep && mode.value != SignInMode.EMAIL) {
        // While busy, back is consumed but ignored. At SignInMode.EMAIL the handler is disabled,
        // so back goes to any enclosing handler.
        if (!busy) goBack(activeStep, mode, focus, keyboard, controller, validationError, code, password, repeatedPassword)
    }

    val validationMessage = validationError.value
    // A local validation message hides any controller error until it is cleared.
    val displayedError = validationMessage ?: controller.error
    // The logout challenge title takes priority over the reset and password titles.
    val title = when {
        logoutChallenge -> "验证原账号"
        resetStep -> "重置密码"
        passwordStep -> "密码登录"
        else -> "登录 / 注册"
    }
    val subtitle = when {
        logoutChallenge -> "验证此手机原先登录的账号，完成退出与解绑。"
        codeStep -> if (deliveredCode) "已发送至 $enteredContact" else "接收${kind.label}：$enteredContact"
        resetStep -> "请输入账号绑定的${kind.label}。"
        passwordStep -> "使用${kind.label}和密码登录你的账号。"
        else -> "首次验证${kind.label}后，将自动创建账号。"
    }
    // A still-valid code wins over a running countdown, so the label offers code entry instead of
    // a wait.
    val codeButtonLabel = if (confirmedCodeCanSubmit) "输入验证码" else if (countdown > 0) "$countdown 秒后可重发" else "获取验证码"
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The back arrow and the brand appear only when brandSize is given, and the brand is left
        // out on RESET_CODE.
        if (brandSize != null) {
            if (resetStep) {
                IconButton(
                    onClick = { goBack(activeStep, mode, focus, keyboard, controller, validationError, code, password, repeatedPassword) },
                    modifier = Modifier.align(Alignment.Start),
                    enabled = !busy,
                ) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                }
            }
            if (!codeStep) LoginBrand(brandSize, resetStep)
        }
        Text(
            title,
            modifier = Modifier.fillMaxWidth().semantics { heading() },
            color = ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = if (resetStep) TextAlign.Start else TextAlign.Center,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            subtitle,
            modifier = Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 14.sp,
            textAlign = if (resetStep) TextAlign.Start else TextAlign.Center,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(24.dp))
        // RESET_CODE shows the code, new password and repeat inline, not in the sheet. Its
        // CodeStatus requests again through the same requestCode path as the address step.
        if (codeStep) {
            TextButton(
                onClick = { goBack(activeStep, mode, focus, keyboard, controller, validationError, code, password, repeatedPassword) },
                modifier = Modifier.align(Alignment.End),
                enabled = !busy,
            ) { Text("返回修改${kind.label}", color = muted, fontWeight = FontWeight.SemiBold) }
            // The code field's IME action is null here. Submit is wired to the repeat password
            // field instead.
            VerificationCodeField(
                code.value,
                !busy,
                kind,
                {
                    code.value = it
                    clearErrors(controller, validationError)
                },
                null,
            )
            CodeStatus(
                challengeExpired,
                deliveredCode,
                countdown,
                busy,
                {
                    requestCode(
                        enteredContact, busy, codeEntry, confirmedCodeCanSubmit, requestMode, countdown, controller,
                        kind, requestPurpose, focus, keyboard, validationError, mode, code, password,
                        repeatedPassword, sameRequest, codeExpiresAt, recentContact, recentPurpose, now, resendAt,
                    )
                },
            )
        } else {
            // Shown at ADDRESS, RESET_ADDRESS, PASSWORD and CODE. The IME submit is wired only at
            // the two address steps.
            LoginInput(
                if (phoneMode) "输入手机号" else "输入邮箱地址",
                if (phoneMode) phone.value else email.value,
                if (phoneMode) KeyboardType.Phone else KeyboardType.Email,
                !busy,
                {
                    // Input is capped at 32 and 254 characters, 254 being the common maximum for
                    // an email address. Each kind keeps its own value, so switching kind preserves
                    // both.
                    if (phoneMode) phone.value = it.take(32) else email.value = it.take(254)
                    clearErrors(controller, validationError)
                },
                if (passwordStep || verificationStep) null else submit,
                inputFocus,
            )
        }

        // PASSWORD gets one password field. RESET_CODE gets the new password, its repeat and a
        // hint.
        if (passwordStep || codeStep) {
            Spacer(Modifier.height(14.dp))
            LoginInput(
                if (passwordStep) "输入密码" else "输入新密码",
                password.value,
                KeyboardType.Password,
                !busy,
                {
                    // Both password fields share the 256-character cap.
                    password.value = it.take(256)
                    clearErrors(controller, validationError)
                },
                if (passwordStep) submit else null,
                passwordFocus,
            )
            if (!passwordStep) {
                Spacer(Modifier.height(12.dp))
                LoginInput(
                    "再次输入新密码",
                    repeatedPassword.value,
                    KeyboardType.Password,
                    !busy,
                    {
                        repeatedPassword.value = it.take(256)
                        clearErrors(controller, validationError)
                    },
                    submit,
                )
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth()) {
                    PasswordHint(password.value, repeatedPassword.value)
                }
            }
        }
        // In CODE the sheet shows the error itself, so it is not repeated here.
        if (!verificationStep && displayedError != null) {
            Spacer(Modifier.height(12.dp))
            Notice(
                message = displayedError,
                onDismiss = { clearErrors(controller, validationError) },
            )
        }
        Spacer(Modifier.height(14.dp))
        // During CODE this button stays enabled under the sheet, but its click does nothing.
        AlveFenPrimaryButton(
            text = when (activeStep) {
                SignInStep.CODE -> "获取验证码"
                SignInStep.PASSWORD -> "登录"
                SignInStep.RESET_CODE -> "重置并登录"
                else -> codeButtonLabel
            },
            // During the code step the sheet below submits the code.
            onClick = if (verificationStep) ({}) else submit,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy && (verificationStep || emailCanSubmit),
        )
        // In CODE the sheet shows its own progress bar.
        if (busy && !verificationStep) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = accentInk)
        }

        if (showChallengeAction) {
            // Moves to the code step for requestMode without sending a new code.
            TextButton(
                onClick = { selectMode(focus, keyboard, controller, validationError, mode, code, password, repeatedPassword, requestMode) },
                enabled = !busy,
            ) { Text("输入已收到的验证码", color = muted, fontWeight = FontWeight.SemiBold) }
        }

        // Switches between code and password login for the same kind. From a reset step it returns
        // to PASSWORD.
        TextButton(
            onClick = {
                selectMode(
                    focus, keyboard, controller, validationError, mode, code, password, repeatedPassword,
                    mode.value.at(if (passwordStep) SignInStep.ADDRESS else SignInStep.PASSWORD),
                )
            },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !busy,
        ) {
            Text(
                when {
                    passwordStep -> "使用${kind.label}验证码登录"
                    resetStep -> "返回密码登录"
                    else -> "使用密码登录"
                },
                color = accentInk,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Reset is not offered while verifying the original account for logout.
        if (passwordStep && !logoutChallenge) {
            TextButton(
                onClick = {
                    selectMode(
                        focus, keyboard, controller, validationError, mode, code, password, repeatedPassword,
                        mode.value.at(SignInStep.RESET_ADDRESS),
                    )
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !busy,
            ) { Text("忘记密码", color = accentInk, fontWeight = FontWeight.SemiBold) }
        }
        // The kind switch is offered at ADDRESS and, for phone only, from the CODE sheet.
        if (addressStep || (phoneMode && verificationStep)) {
            TextButton(
                onClick = { selectMode(focus, keyboard, controller, validationError, mode, code, password, repeatedPassword, if (phoneMode) SignInMode.EMAIL else SignInMode.PHONE) },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !busy,
            ) {
                Text(if (phoneMode) "使用邮箱登录" else "使用手机号登录", color = accentInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(16.dp), accentInk)
            }
        }
    }
    // Code entry for the sign-in code step is shown in a bottom sheet.
    if (verificationStep) {
        // Dismissing the sheet runs goBack, the same step-back the form's back controls use.
        AlveFenSheet(
            title = "验证${kind.label}",
            onDismiss = {
                goBack(activeStep, mode, focus, keyboard, controller, validationError, code, password, repeatedPassword)
            },
            subtitle = if (deliveredCode) "验证码已发送至 $enteredContact" else "接收${kind.label}：$enteredContact",
            dismissEnabled = !busy,
        ) {
            // Here the code field's IME action submits directly.
            VerificationCodeField(
                code.value,
                !busy,
                kind,
                {
                    code.value = it
                    clearErrors(controller, validationError)
                },
                submit,
            )
            displayedError?.let {
                Notice(
                    message = it,
                    onDismiss = { clearErrors(controller, validationError) },
                )
            }
            // Unlike the main button below the sheet, this one follows emailCanSubmit. It stays
            // off until six characters are entered and the code has not expired.
            AlveFenPrimaryButton(
                text = "验证并继续",
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = emailCanSubmit && !busy,
                icon = Icons.AutoMirrored.Outlined.ArrowForward,
            )
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accentInk)
            // The trailing true is passed only from the sheet. The inline RESET_CODE CodeStatus
            // leaves it out.
            CodeStatus(
                challengeExpired,
                deliveredCode,
                countdown,
                busy,
                {
                    requestCode(
                        enteredContact, busy, codeEntry, confirmedCodeCanSubmit, requestMode, countdown, controller,
                        kind, requestPurpose, focus, keyboard, validationError, mode, code, password,
                        repeatedPassword, sameRequest, codeExpiresAt, recentContact, recentPurpose, now, resendAt,
                    )
                },
                true,
            )
        }
    }
}
