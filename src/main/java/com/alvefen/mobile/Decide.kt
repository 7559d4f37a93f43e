/*
 * Sends an approval decision to the relay and, if the connection is still the controller's
 * binding, removes that approval from the selected session. For plan reviews, planReviewSubmission
 * holds the ref and approval pair while the call runs. The finally block clears it even when the
 * call throws, and the exception still propagates to the caller.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayClient
import org.json.JSONObject

internal class Decide(
    private val ref: SessionRef,
    private val approvalId: String,
    private val params: JSONObject,
    private val connection: Binding,
    private val allow: Boolean,
    private val planReview: Boolean,
    private val controller: AppController
) {
    suspend fun execute(client: RelayClient) {
        with(controller) {
            if (planReview) planReviewSubmission = ref to approvalId
            try {
                client.call("decision", params)
                // A decision that finishes on a replaced connection changes no local state.
                if (connection == binding) {
                    // An approved plan review clears the session's approved work mode.
                    if (planReview && allow) clearApprovedWorkMode(ref)
                    if (selected == ref) {
                        session = session?.copy(approvals = session!!.approvals.filterNot { it.id == approvalId })
                        if (planReview) dismissPlanReview(ref, approvalId)
                    }
                }
            } finally {
                if (planReview && connection == binding) {
                    planReviewSubmission = null
                    // Marks the selected session's details as no longer current.
                    if (selected == ref) sessionDetailsCurrent = false
                }
            }
        }
    }
}
