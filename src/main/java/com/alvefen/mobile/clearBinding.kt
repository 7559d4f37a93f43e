/*
 * Clears the stored binding, ignoring failures, then always empties both caches.
 */
package com.alvefen.mobile

internal fun clearBinding(controller: AppController) {
    runCatching {
        controller.store.clear()
    }
    controller.previewCache.closeAndClear()
    controller.attachmentFileCache.closeAndClear()
}
