/*
 * Binds retryDeviceOperation of one AccountController as a no-argument callback.
 */
package com.alvefen.mobile.accounts

import kotlin.jvm.internal.FunctionReferenceImpl

private class SignInScreenRetryDevice(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AccountController::class.java,
    "retryDeviceOperation",
    "retryDeviceOperation()V",
    0,
), Function0<Any?> {
    /**
     * The receiver is cast back to AccountController on every call.
     */
    override fun invoke() {
        (receiver as AccountController).retryDeviceOperation()
    }
}
