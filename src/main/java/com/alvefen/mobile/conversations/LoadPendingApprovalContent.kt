/*
 * Fetches a pending approval's write content through a caller-supplied loader.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.Approval
import com.alvefen.mobile.ApprovalWriteContent

/**
 * Only the approval's id reaches the loader; its result is returned unchanged.
 */
suspend fun loadPendingApprovalContent(
    approval: Approval,
    onLoadApprovalContent: suspend (String) -> ApprovalWriteContent
): ApprovalWriteContent = onLoadApprovalContent(approval.id)
