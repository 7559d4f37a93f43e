/*
 * Stores the ordered project list for a binding, and silently drops any save failure.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

internal fun saveManagedProjects(controller: AppController, binding: Binding, ordered: List<Project>) {
    runCatching { controller.store.saveManagedProjects(binding, ordered) }
}
