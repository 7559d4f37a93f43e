/*
 * Acts as a no-argument callable bound to a receiver: invoking it casts that receiver to
 * AccountController and calls disconnect on it.
 */
package com.alvefen.mobile.accounts

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class DisconnectReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, AccountController::class.java, "disconnect", "disconnect()V", 0),
    Function0<Any?> {
    override fun invoke() {
        invokeDisconnect()
    }

    fun invokeDisconnect() {
        (this.receiver as AccountController).disconnect()
    }
}
