/*
 * Wraps AppController.discardNewConversation as a plain no-argument function value for callbacks.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController

private class NewConversationDiscard(private val controller: AppController) : () -> Unit {
    override fun invoke() { controller.discardNewConversation() }
}
