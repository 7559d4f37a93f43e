/*
 * Suspending wrapper that passes a session reference on to the controller's conversation activity
 * watch.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController
import com.alvefen.mobile.SessionRef

internal suspend fun watchConversation(controller: AppController, ref: SessionRef) {
    controller.watchConversationActivity(ref)
}
