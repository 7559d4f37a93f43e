/*
 * Callable object that binds one outgoing message, so invoking it calls onSendNow with that
 * message's id.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.OutgoingMessage

internal class SendNowAction(
    private val onSendNow: (String) -> Unit,
    private val message: OutgoingMessage,
) : () -> Unit {
    override fun invoke() {
        onSendNow(message.id)
    }
}
