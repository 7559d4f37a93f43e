/*
 * Moves to the main dispatcher and, only while the binding is still current, shows the first
 * message with its transferred byte count replaced by bytes.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun firstMessageTransfer(
    controller: AppController,
    binding: Binding,
    submission: FirstMessageSubmission,
    bytes: Long,
) = withContext(Dispatchers.Main.immediate) {
    if (controller.binding === binding) controller.showFirstMessage(
        submission,
        submission.message.copy(
            uploadedBytes = bytes,
        ),
    )
}
