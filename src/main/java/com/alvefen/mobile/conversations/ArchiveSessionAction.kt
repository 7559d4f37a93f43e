/*
 * Builds a callback that marks one session archived through the controller, using the summary's
 * ref.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController
import com.alvefen.mobile.SessionSummary

internal fun archiveSessionAction(
    controller: AppController,
    summary: SessionSummary,
): () -> Unit = {
    controller.setArchived(
        ref = summary.ref,
        archived = true,
    )
}
