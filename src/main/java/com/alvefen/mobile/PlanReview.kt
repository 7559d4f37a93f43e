/*
 * Builds the request parameters for answering an approval, returning null when the mix of
 * decision, answers and feedback is not allowed.
 */
package com.alvefen.mobile

import com.alvefen.shared.MobileRules
import org.json.JSONArray
import org.json.JSONObject

const val PLAN_REVIEW_VERSION = 1
const val PLAN_FEEDBACK_LIMIT = 4000

fun String.isValidPlanFeedback(): Boolean = MobileRules.validPlanFeedback(this)

fun SessionRef.decisionParams(
    approval: Approval,
    allow: Boolean,
    answers: Map<String, List<String>>,
    feedback: String?,
): JSONObject? {
    val params = params().put("approvalId", approval.id).put("decision", if (allow) "allow" else "deny")
    if (approval.supportsPlanReview) {
        // Plan reviews accept only a bare allow or a deny with valid feedback, and answers are
        // never accepted there.
        val validFeedback = (allow && feedback == null) || (!allow && feedback != null && feedback.isValidPlanFeedback())
        if (answers.isNotEmpty() || !validFeedback) return null
        params.put("planReviewVersion", PLAN_REVIEW_VERSION)
        if (!allow) return params.put("feedback", feedback)
    } else {
        // Other approvals reject any feedback and refuse the planApproval kind outright; answers
        // are attached only when allowing.
        if (approval.kind == "planApproval" || feedback != null) return null
        if (allow && answers.isNotEmpty()) {
            val userAnswers = JSONObject()
            answers.forEach { (id, selected) -> userAnswers.put(id, JSONArray(selected)) }
            params.put("answers", userAnswers)
        }
    }
    return params
}
