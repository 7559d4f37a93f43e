/*
 * Binds AccountController.cancelAccountSwitch to one controller as a no-argument callback.
 */
package com.alvefen.mobile.accounts

import kotlin.jvm.internal.FunctionReferenceImpl

private class SignInScreenCancelAccountSwitch1(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AccountController::class.java,
    "cancelAccountSwitch",
    "cancelAccountSwitch()V",
    0,
), Function0<Any?> {
    /**
     * Casts the stored receiver back; any other type throws ClassCastException.
     */
    override fun invoke() {
        (receiver as AccountController).cancelAccountSwitch()
    }
}
