/*
 * Composable text button that, when tapped, clears the pending replacement id and then hands the
 * drafts, mode state and the given id to edit. The button holds no state of its own;
 * every value it reads or changes comes from the caller and is shared with it through
 * MutableState.
 */
package com.alvefen.mobile.conversations

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alvefen.mobile.AppController
import com.alvefen.mobile.ConversationDraft
import com.alvefen.mobile.ConversationMode
import com.alvefen.mobile.OutgoingMessages
import com.alvefen.mobile.SessionRef

@Composable
internal fun ReplaceDraftButton(
    id: String,
    replacingId: MutableState<String>,
    outgoing: OutgoingMessages,
    controller: AppController,
    ref: SessionRef,
    editingId: MutableState<String>,
    choiceDraft: ConversationDraft,
    chosenMode: MutableState<ConversationMode?>,
    draft: ConversationDraft,
    sourceDraft: ConversationDraft,
    modeSubmissionId: MutableState<String>,
) {
    // replacingId is cleared before edit runs, so that call already sees no
    // replacement pending.
    TextButton(onClick = {
        setQueuedId(replacingId, "")
        edit(
            outgoing,
            controller,
            ref,
            editingId,
            choiceDraft,
            chosenMode,
            draft,
            sourceDraft,
            modeSubmissionId,
            id
        )
    }) {
        Text("否")
    }
}
