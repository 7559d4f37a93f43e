/*
 * Maps each approval row to a visual state with a fill target between 0 and 1.
 */
package com.alvefen.mobile

internal enum class ApprovalRowState(val fillTarget: Float) {
    UNSELECTED(0f),
    PENDING(0.9f),
    SELECTED(1f);

    companion object {
        /**
         * Pending is checked first, so a mode that is both pending and current shows PENDING.
         */
        fun resolve(mode: ApprovalMode, current: ApprovalMode?, pending: ApprovalMode?): ApprovalRowState =
            when (mode) {
                pending -> PENDING
                current -> SELECTED
                else -> UNSELECTED
            }
    }
}
