/*
 * Keeps the composer's text, model choice and source id in Compose mutable state, so UI reading
 * these properties recomposes when they change. The methods link the draft to an outgoing message
 * by the identity of its choice object.
 */
package com.alvefen.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy

// Short-lived composer input state.
class ConversationDraft {
    private val textState: MutableState<String> = mutableStateOf("")
    /**
     * With the referential policy, assigning a new but equal ModelChoice still counts as a change,
     * which the identity checks below depend on.
     */
    private val choiceState: MutableState<ModelChoice> = mutableStateOf(ModelChoice(null, null), referentialEqualityPolicy())
    private val sourceIdState: MutableState<String?> = mutableStateOf<String?>(null)

    var text: String
        get() = textState.value
        set(value) { textState.value = value }
    var choice: ModelChoice
        get() = choiceState.value
        set(value) { choiceState.value = value }
    var sourceId: String?
        get() = sourceIdState.value
        set(value) { sourceIdState.value = value }

    val isEmpty: Boolean get() = text.isEmpty() && !choice.isExplicit && sourceId == null

    // Clears the explicit choice only when the accepted message was sent with that same object.
    fun acknowledgeModelChoice(message: OutgoingMessage) {
        if (!message.resumeDeliveryAccepted || !choice.isExplicit || choice !== message.choice) return
        choice = ModelChoice(null, null)
    }

    /**
     * Puts a failed message's text back only if the draft is untouched since that send in the same
     * composer visit (no text, no source id, the very same explicit choice object) and returns
     * whether it did.
     */
    fun restoreRejectedModelSend(
        message: OutgoingMessage,
        currentVisit: Long,
    ): Boolean {
        if (
            message.status != DeliveryStatus.FAILED ||
            message.composerVisit == null ||
            message.composerVisit != currentVisit ||
            text.isNotEmpty() ||
            sourceId != null ||
            !choice.isExplicit ||
            choice !== message.choice
        ) {
            return false
        }
        text = message.text
        return true
    }
}
