/*
 * Same bound cancelAccountSwitch callback as SignInScreenCancelAccountSwitch1, kept as a separate
 * class.
 */
package com.alvefen.mobile.accounts

import kotlin.jvm.internal.FunctionReferenceImpl

private class SignInScreenCancelAccountSwitch2(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AccountController::class.java,
    "cancelAccountSwitch",
    "cancelAccountSwitch()V",
    0,
), Function0<Any?> {
    /**
     * The receiver must be an AccountController, or the cast throws.
     */
    override fun invoke() {
        (receiver as AccountController).cancelAccountSwitch()
    }
}
