/*
 * Shows the selected conversation inside MessageFeedbackHost and turns its device-selection
 * request into a write to the caller's selectingDevice state.
 */
package com.alvefen.mobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alvefen.mobile.AppController
import com.alvefen.mobile.ConversationSelection
import com.alvefen.mobile.MessageFeedbackHost
import com.alvefen.mobile.conversations.Conversation

@Composable
internal fun SelectionFeedbackHost(
    controller: AppController,
    selection: ConversationSelection,
    selectingDevice: MutableState<Boolean>,
) {
    MessageFeedbackHost {
        // Only selection.ref is passed; remember keyed on selectingDevice keeps one callback
        // across recompositions until another state object arrives.
        Conversation(
            controller = controller,
            conversation = selection.ref,
            onSelectDevice = remember(selectingDevice) { { selectingDevice.value = true } },
        )
    }
}
