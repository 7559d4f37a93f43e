/*
 * Prepares the selected URIs for a new-conversation draft and passes the remaining byte budget to
 * prepareAttachments.
 */
package com.alvefen.mobile

import android.net.Uri

internal suspend fun prepareNewConversationAttachmentFiles(
    controller: AppController,
    selected: List<Uri>,
    remaining: Long,
) = prepareAttachments(controller.getApplication(), selected, remaining)
