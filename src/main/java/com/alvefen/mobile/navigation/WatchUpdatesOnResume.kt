/*
 * Runs updates.watch while RESUMED, cancelling it on pause and starting it again on each resume.
 */
package com.alvefen.mobile.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.alvefen.mobile.updates.AppUpdates

internal suspend fun watchUpdatesOnResume(lifecycle: Lifecycle, updates: AppUpdates) =
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { updates.watch() }
