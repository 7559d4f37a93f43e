/*
 * Prepares the selected URIs as attachment files and passes along the remaining byte budget.
 */
package com.alvefen.mobile

import android.net.Uri

internal suspend fun prepareAttachmentFiles(
    controller: AppController,
    selected: List<Uri>,
    remaining: Long,
) = prepareAttachments(controller.getApplication(), selected, remaining)
