/*
 * Tracks which plan-review approval is shown, so each review opens automatically only once.
 */
package com.alvefen.mobile

data class PlanReviewPresentation(
    private val presentedIds: Set<String> = emptySet(),
    val openId: String? = null,
) {
    fun observe(approvals: List<Approval>): PlanReviewPresentation {
        val reviewIds = approvals.filter { it.supportsPlanReview }.map { it.id }
        val stillOpen = openId?.takeIf { it in reviewIds }
        // Keeps the open review while it is still listed, else opens the first never-presented
        // one, else closes it.
        return stillOpen?.let(::open) ?: reviewIds.firstOrNull { it !in presentedIds }?.let(::open) ?: dismiss()
    }

    fun open(id: String) = copy(presentedIds = presentedIds + id, openId = id)

    fun dismiss() = copy(openId = null)
}
