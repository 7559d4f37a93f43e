/*
 * Adapts the controller to a no-argument callback that calls retryNewConversation when invoked.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController

private class RetryNewConversationAction(private val controller: AppController) : () -> Unit {
    override fun invoke() = controller.retryNewConversation()
}
