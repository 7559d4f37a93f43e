/*
 * Mutable record of one draft's message submission, with its binding, upload id, coroutine
 * job and status flags.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.Job
import org.json.JSONObject

internal class FirstMessageSubmission(
    val draft: NewConversationDraft,
    var binding: Binding,
    var message: OutgoingMessage,
    var uploadId: String?,
    var job: Job? = null,
    var retryAt: Long = 0,
    var waitingForBinding: Boolean = false,
    var stopRequested: Boolean = false,
    var roomChanged: Boolean = false
) {
    /**
     * Builds a new object on each call, with agent and projectId taken from the draft.
     */
    fun scope(): JSONObject = JSONObject()
        .put("agent", draft.agentId)
        .put("projectId", draft.projectId)
}
