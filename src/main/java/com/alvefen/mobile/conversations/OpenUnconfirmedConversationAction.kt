/*
 * Adapts the controller to a no-argument callback that calls openUnconfirmedConversation each time
 * it is invoked.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController

private class OpenUnconfirmedConversationAction(private val controller: AppController) : () -> Unit {
    override fun invoke() = controller.openUnconfirmedConversation()
}
