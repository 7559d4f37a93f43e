/*
 * Adapts the controller to a no-argument callback that calls stopNewConversation when invoked.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController

private class StopNewConversationAction(private val controller: AppController) : () -> Unit {
    override fun invoke() = controller.stopNewConversation()
}
