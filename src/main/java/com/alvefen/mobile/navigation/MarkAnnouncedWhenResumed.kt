/*
 * Marks an automatic update notice as announced each time the lifecycle reaches RESUMED.
 */
package com.alvefen.mobile.navigation

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.alvefen.mobile.AppController
import com.alvefen.mobile.updates.AppUpdates

internal suspend fun markAnnouncedWhenResumed(
    automaticNotice: Long?,
    controller: AppController,
    lifecycle: Lifecycle,
    manualUpdate: MutableState<Boolean>,
    updates: AppUpdates
) {
    // Skipped for manual updates or during startup; manualUpdate is read once here, so later
    // changes to it do not stop the marking.
    if (automaticNotice != null && !manualUpdate.value && !controller.starting)
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { updates.markAnnounced(automaticNotice) }
}
