/*
 * Drives the sign-in form's state changes: it validates input, requests or verifies codes, and
 * moves between modes and steps. Each helper receives the screen's state holders and writes state
 * only through them, so the caller owns all state. selectMode is the shared reset that every
 * mode change goes through. submitForm validates input and then dispatches on the step, sending
 * address steps to requestCode, which records SystemClock.elapsedRealtime timestamps in its
 * callbacks.
 */
package com.alvefen.mobile.accounts

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

private val emailFormat = Regex("[^\\s@\\p{Cntrl}]+@[^\\s@\\p{Cntrl}]+\\.[^\\s@\\p{Cntrl}]+")

// Lets the helpers write a holder as setX(value).
private operator fun <T> MutableState<T>.invoke(value: T) { this.value = value }

/**
 * Clears both the local error and the controller's error, so no stale message from either source
 * stays shown.
 */
internal fun clearErrors(controller: AccountController, setError: MutableState<String?>) {
    setError(null)
    controller.clearError()
}

internal fun selectMode(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    controller: AccountController,
    setError: MutableState<String?>,
    setMode: MutableState<SignInMode>,
    setCode: MutableState<TextFieldValue>,
    setPassword: MutableState<String>,
    setRepeatedPassword: MutableState<String>,
    target: SignInMode,
) {
    // Errors, focus and keyboard are cleared first. The code, password and repeated password are
    // emptied after the mode is set, so the new mode always starts with blank inputs.
    clearErrors(controller, setError)
    focusManager.clearFocus()
    keyboardController?.hide()
    setMode(target)
    setCode(TextFieldValue())
    setPassword("")
    setRepeatedPassword("")
}

internal fun requestCode(
    address: String,
    busy: Boolean,
    enteringCode: Boolean,
    canUsePreviousCode: Boolean,
    mode: SignInMode,
    cooldown: Int,
    controller: AccountController,
    kind: LoginKind,
    purpose: String,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    setError: MutableState<String?>,
    setMode: MutableState<SignInMode>,
    setCode: MutableState<TextFieldValue>,
    setPassword: MutableState<String>,
    setRepeatedPassword: MutableState<String>,
    sameRequest: Boolean,
    setCodeExpiresAt: MutableLongState,
    setRecentContact: MutableState<String>,
    setRecentPurpose: MutableState<String>,
    setNow: MutableLongState,
    setResendAt: MutableLongState,
) {
    // A blank address or a true busy flag makes this a silent no-op, and no error is set.
    if (address.isBlank() || busy) return
    // Outside code entry, a still-usable previous code sends no code here and only reselects the
    // mode, which also clears the inputs.
    if (!enteringCode && canUsePreviousCode) {
        selectMode(focusManager, keyboardController, controller, setError, setMode, setCode, setPassword, setRepeatedPassword, mode)
        return
    }
    // While the cooldown is positive, the request is dropped without feedback.
    if (cooldown <= 0) {
        // Captured before the call so the resend and expiry deadlines count from the request, not
        // from when the callback runs.
        val requestedAt = SystemClock.elapsedRealtime()
        // On rate limiting (429), the expiry is cleared unless it is the same request, and resend
        // opens Retry-After seconds after the answer; for example, 30 gives acknowledgedAt +
        // 30000 ms. On success, the clock uses the callback time, but resend and expiry
        // use requestedAt. During code entry the mode is kept and only the code is emptied.
        controller.sendCode(
            kind = kind,
            value = address,
            purpose = purpose,
            onRetryAfter = { retryAfterSeconds ->
                val acknowledgedAt = SystemClock.elapsedRealtime()
                if (!sameRequest) setCodeExpiresAt(0L)
                setRecentContact(address)
                setRecentPurpose(purpose)
                setNow(acknowledgedAt)
                setResendAt(acknowledgedAt + retryAfterSeconds * 1_000L)
            },
            onSuccess = {
                // Resend allowed after one minute, the code valid for ten minutes from the request.
                val acknowledgedAt = SystemClock.elapsedRealtime()
                setRecentContact(address)
                setRecentPurpose(purpose)
                setNow(acknowledgedAt)
                setResendAt(requestedAt + resendSeconds * 1_000L)
                setCodeExpiresAt(requestedAt + codeLifetimeMillis)
                if (enteringCode) setCode(TextFieldValue()) else selectMode(focusManager, keyboardController, controller, setError, setMode, setCode, setPassword, setRepeatedPassword, mode)
            },
        )
    }
}

private fun submitForm(
    canSubmit: Boolean,
    busy: Boolean,
    address: String,
    code: TextFieldValue,
    step: SignInStep,
    addressFocus: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    passwordStep: Boolean,
    passwordFocus: FocusRequester,
    controller: AccountController,
    kind: LoginKind,
    setError: MutableState<String?>,
    phoneMode: Boolean,
    enteringCode: Boolean,
    canUsePreviousCode: Boolean,
    enteredPhone: String?,
    password: String,
    mode: SignInMode,
    cooldown: Int,
    purpose: String,
    focusManager: FocusManager,
    setMode: MutableState<SignInMode>,
    setCode: MutableState<TextFieldValue>,
    setPassword: MutableState<String>,
    setRepeatedPassword: MutableState<String>,
    sameRequest: Boolean,
    setCodeExpiresAt: MutableLongState,
    setRecentContact: MutableState<String>,
    setRecentPurpose: MutableState<String>,
    setNow: MutableLongState,
    setResendAt: MutableLongState,
) {
    // Ignored when submission is not allowed or work is already in progress.
    if (!canSubmit || busy) return
    // Phone input counts as valid whenever enteredPhone is set, while email input must fully match
    // emailFormat.
    val validAddress = if (phoneMode) enteredPhone != null else address.matches(emailFormat)
    // Code entry skips address validation entirely.
    if (!enteringCode && !validAddress) {
        setError(
            when {
                // The message depends on the case: phone on the address step, phone on another
                // step, empty email, or malformed email.
                phoneMode && step == SignInStep.ADDRESS -> "请输入有效的中国大陆手机号。"
                phoneMode -> "请输入有效的手机号，如 +86 或包含其他国际区号的号码。"
                address.isEmpty() -> "请输入邮箱地址。"
                else -> "请输入有效的邮箱地址。"
            }
        )
        // Focus returns to the address field with the keyboard shown, so the user can correct the
        // input at once.
        addressFocus.requestFocus()
        keyboardController?.show()
        return
    }
    // Runs after the address check, so an invalid address is always reported before a missing
    // password.
    if (passwordStep && password.isEmpty()) {
        setError("请输入密码。")
        passwordFocus.requestFocus()
        keyboardController?.show()
        return
    }
    when (step) {
        // busy fills requestCode's busy parameter, and the guard above means it is always
        // false at this point.
        SignInStep.ADDRESS, SignInStep.RESET_ADDRESS -> requestCode(address, busy, enteringCode, canUsePreviousCode, mode, cooldown, controller, kind, purpose, focusManager, keyboardController, setError, setMode, setCode, setPassword, setRepeatedPassword, sameRequest, setCodeExpiresAt, setRecentContact, setRecentPurpose, setNow, setResendAt)
        // The code, password and reset steps call the controller with the code text, the password,
        // or both.
        SignInStep.CODE -> controller.verify(kind, address, code.text)
        SignInStep.PASSWORD -> controller.passwordLogin(kind, address, password)
        SignInStep.RESET_CODE -> controller.recoverPassword(kind, address, code.text, password)
    }
}

internal fun goBack(
    step: SignInStep,
    mode: MutableState<SignInMode>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    controller: AccountController,
    setError: MutableState<String?>,
    setCode: MutableState<TextFieldValue>,
    setPassword: MutableState<String>,
    setRepeatedPassword: MutableState<String>,
) {
    // Each step maps to the previous screen. ADDRESS always returns to EMAIL regardless of mode,
    // and every other step passes its predecessor step to mode.at.
    val target = when (step) {
        SignInStep.ADDRESS -> SignInMode.EMAIL
        SignInStep.RESET_ADDRESS -> mode.value.at(SignInStep.PASSWORD)
        SignInStep.CODE, SignInStep.PASSWORD -> mode.value.at(SignInStep.ADDRESS)
        SignInStep.RESET_CODE -> mode.value.at(SignInStep.RESET_ADDRESS)
    }
    // Going back uses the same full reset as a mode switch, so inputs typed on the current step
    // are discarded.
    selectMode(focusManager, keyboardController, controller, setError, mode, setCode, setPassword, setRepeatedPassword, target)
}

private fun selectModeOption(
    mode: SignInMode,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    controller: AccountController,
    setError: MutableState<String?>,
    setMode: MutableState<SignInMode>,
    setCode: MutableState<TextFieldValue>,
    setPassword: MutableState<String>,
    setRepeatedPassword: MutableState<String>,
) {
    // A thin wrapper, so that picking a mode option resets inputs the same way as every other mode
    // change.
    selectMode(focusManager, keyboardController, controller, setError, setMode, setCode, setPassword, setRepeatedPassword, mode)
}

private fun selectModeForStep(
    passwordStep: Boolean,
    mode: SignInMode,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    controller: AccountController,
    setError: MutableState<String?>,
    setMode: MutableState<SignInMode>,
    setCode: MutableState<TextFieldValue>,
    setPassword: MutableState<String>,
    setRepeatedPassword: MutableState<String>,
) {
    // A passwordStep value of true selects the ADDRESS step through mode.at, and false selects the
    // PASSWORD step.
    selectMode(focusManager, keyboardController, controller, setError, setMode, setCode, setPassword, setRepeatedPassword, mode.at(if (passwordStep) SignInStep.ADDRESS else SignInStep.PASSWORD))
}
