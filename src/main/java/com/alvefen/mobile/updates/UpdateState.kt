/*
 * Reads the update flow of one AppUpdates as the values the variant root screen watches: the
 * release a required update asks for, a counter of manual check requests, and the automatic
 * announcement it may present.
 */
package com.alvefen.mobile.updates

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

internal class UpdateState(private val updates: AppUpdates) {
    /** The available release's code while the installed build is below the required minimum. */
    val requiredVersion: Long? get() = updates.available?.code?.takeIf { updates.required }

    /** Each manual check request bumps it, so a screen keyed on it reacts to every request. */
    var manualCheckRequest by mutableIntStateOf(0)

    /**
     * Returns the code of the automatic notice and records it as announced, or null when there is
     * none or the app cannot be used yet.
     */
    fun markAutomaticAnnouncementPresentedIfEligible(canUseApp: Boolean): Long? =
        updates.automaticNotice?.takeIf { canUseApp }?.also(updates::markAnnounced)
}
