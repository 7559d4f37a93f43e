/*
 * Loads the stored binding and its managed projects after deleting leftover draft attachment files
 * and incomplete cached attachments; with no binding, both caches are closed and cleared.
 */
package com.alvefen.mobile

import android.app.Application
import com.alvefen.mobile.connection.Binding
import java.io.File

internal fun loadBindingAndProjects(
    application: Application,
    controller: AppController,
): Pair<Binding?, List<Project>?> {
    File(application.cacheDir, "draft-attachments").deleteRecursively()
    controller.attachmentFileCache.removeIncomplete()
    val binding = controller.store.load()
    if (binding == null) {
        controller.previewCache.closeAndClear()
        controller.attachmentFileCache.closeAndClear()
    }
    // A failed project load gives null projects but still returns the binding.
    return binding to binding?.let { value ->
        runCatching { controller.store.loadManagedProjects(value) }.getOrNull()
    }
}
