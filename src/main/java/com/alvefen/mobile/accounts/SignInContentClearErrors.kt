/*
 * Packages the clearErrors local function as a no-argument callback that captures the controller
 * and the validation-error state, so UI handlers can clear errors without holding those
 * references.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// References to local functions use Intrinsics.Kotlin as their owner.
private class SignInContentClearErrors(
    private val controller: AccountController,
    private val validationErrorDelegate: MutableState<String?>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "clearErrors",
    "SignInContent_hXAe_Q4\$clearErrors(Lcom/alvefen/mobile/accounts/AccountController;Landroidx/compose/runtime/MutableState;)V",
    0,
), Function0<Any?> {
    /**
     * Forwards both captured values unchanged.
     */
    override fun invoke() {
        clearErrors(controller, validationErrorDelegate)
    }
}
