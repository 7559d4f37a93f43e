/*
 * Renders the new-conversation draft screen inside MessageFeedbackHost, passing the controller,
 * draft and caller's device-selection flag through unchanged.
 */
package com.alvefen.mobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvefen.mobile.AppController
import com.alvefen.mobile.MessageFeedbackHost
import com.alvefen.mobile.NewConversationDraft
import com.alvefen.mobile.conversations.NewConversation

@Composable
internal fun DraftFeedbackHost(
    controller: AppController,
    draft: NewConversationDraft,
    selectingDevice: MutableState<Boolean>,
) {
    MessageFeedbackHost {
        // The same MutableState is handed on, so the screen's device request reaches the caller's flag.
        NewConversation(controller, draft) { selectingDevice.value = true }
    }
}
