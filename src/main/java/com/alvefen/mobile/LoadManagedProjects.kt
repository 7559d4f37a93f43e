/*
 * Optionally clears the preview and attachment caches, then loads the stored projects for the next
 * binding.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

internal suspend fun loadManagedProjects(keepCache: Boolean, controller: AppController, next: Binding?): List<Project>? {
    // The caches are cleared even when next is null, and a null binding also returns null.
    if (!keepCache) {
        controller.previewCache.closeAndClear()
        controller.attachmentFileCache.closeAndClear()
    }
    // A failed load yields null instead of an error
    return next?.let { runCatching { controller.store.loadManagedProjects(it) }.getOrNull() }
}
