/*
 * Packages SignInContent's requestCode local function as a no-argument callback for the sign-in
 * screen. The plain values (contact, busy, enteringCode, canUsePreviousCode, codeMode, countdown,
 * purpose, sameChallenge) are fixed when the object is built, so the callback must be rebuilt to
 * see newer ones. The MutableState and MutableLongState holders are shared with the composable, so
 * whatever requestCode writes to them reaches the UI.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// References to local functions use Intrinsics.Kotlin as their owner.
private class SignInContentRequestCode(
    private val contact: String,
    private val busy: Boolean,
    private val enteringCode: Boolean,
    private val canUsePreviousCode: Boolean,
    private val codeMode: SignInMode,
    private val countdown: Int,
    private val controller: AccountController,
    private val loginKind: LoginKind,
    private val purpose: String,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val validationErrorDelegate: MutableState<String?>,
    private val modeDelegate: MutableState<SignInMode>,
    private val codeDelegate: MutableState<TextFieldValue>,
    private val passwordDelegate: MutableState<String>,
    private val repeatedPasswordDelegate: MutableState<String>,
    private val sameChallenge: Boolean,
    private val expiresAtDelegate: MutableLongState,
    private val recentContactDelegate: MutableState<String>,
    private val recentPurposeDelegate: MutableState<String>,
    private val nowDelegate: MutableLongState,
    private val resendAtDelegate: MutableLongState,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "requestCode",
    "SignInContent_hXAe_Q4\$requestCode(Ljava/lang/String;ZZZLcom/alvefen/mobile/accounts/SignInMode;ILcom/alvefen/mobile/accounts/AccountController;Lcom/alvefen/mobile/accounts/LoginKind;Ljava/lang/String;Landroidx/compose/ui/focus/FocusManager;Landroidx/compose/ui/platform/SoftwareKeyboardController;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;ZLandroidx/compose/runtime/MutableLongState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableLongState;Landroidx/compose/runtime/MutableLongState;)V",
    0,
), Function0<Any?> {
    // Takes no arguments because every input was captured at construction; the keyboard controller
    // may be null and is passed through as is.
    override fun invoke() {
        // The argument order must match the parameter list in the JVM signature string given to
        // FunctionReferenceImpl, because that string describes this reference; adding or
        // reordering a captured value means updating both.
        requestCode(
            contact, busy, enteringCode, canUsePreviousCode, codeMode, countdown,
            controller, loginKind, purpose, focus, keyboard, validationErrorDelegate,
            modeDelegate, codeDelegate, passwordDelegate, repeatedPasswordDelegate,
            sameChallenge, expiresAtDelegate, recentContactDelegate, recentPurposeDelegate,
            nowDelegate, resendAtDelegate,
        )
    }
}
