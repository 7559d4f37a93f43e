/*
 * Models one approval request shown to the user.
 */
package com.alvefen.mobile

data class Approval(
    val id: String,
    val title: String,
    val detail: String,
    val kind: String,
    val questions: List<Question>,
    val planReviewVersion: Int? = null,
    val fileWrite: ApprovalFileWrite? = null
) {
    /**
     * Plan review needs a plan approval at version 1; null disables it.
     */
    val supportsPlanReview: Boolean
        get() = kind == "planApproval" && planReviewVersion == PLAN_REVIEW_VERSION
}
