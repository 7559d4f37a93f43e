/*
 * Adapts the controller to a no-argument callback that calls editNewConversation when invoked.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController

private class EditNewConversationAction(private val controller: AppController) : () -> Unit {
    override fun invoke() = controller.editNewConversation()
}
