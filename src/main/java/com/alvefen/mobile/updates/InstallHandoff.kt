/*
 * Immutable state for handing one release to the system installer: each method returns a new copy,
 * with an action or flag where needed, so callers must keep the returned state. A release goes
 * from requested to awaiting permission when installs are not permitted, and a permitted return
 * re-requests it so the next call to next can launch.
 */
package com.alvefen.mobile.updates

import java.io.File

/**
 * Tracks the install-permission round trip. `request` records intent,
 * `permissionReturned` resolves the settings result, and `next` is the only
 * transition that may start the system installer.
 */
internal data class InstallHandoff(
    private val requested: AppRelease? = null,
    private val awaitingPermission: AppRelease? = null,
) {
    fun request(release: AppRelease): InstallHandoff = copy(requested = release)
    fun clearRequest(): InstallHandoff = copy(requested = null)
    fun isPending(release: AppRelease?): Boolean =
        release != null && (requested == release || awaitingPermission == release)

    fun canStart(release: AppRelease?, ready: File?): Boolean =
        release != null && requested == release && ready != null && awaitingPermission == null

    fun next(
        release: AppRelease?,
        ready: File?,
        permitted: Boolean,
    ): Pair<InstallHandoff, InstallAction?> {
        // Nothing starts while a permission round trip is open, even if the same release is
        // requested again.
        if (!canStart(release, ready)) return this to null
        return if (permitted) clearRequest() to InstallAction.Launch(requireNotNull(ready)) else {
            copy(requested = null, awaitingPermission = release) to InstallAction.Permission
        }
    }

    fun permissionReturned(
        release: AppRelease?,
        permitted: Boolean,
    ): Pair<InstallHandoff, Boolean> {
        val waiting = awaitingPermission ?: return this to false
        val current = copy(awaitingPermission = null)
        if (waiting != release) return current to false
        // Granted permission re-arms the request for a later next call; a denial clears it and
        // returns true, while a different release only drops the wait.
        if (permitted) return current.request(waiting) to false
        return current.clearRequest() to true
    }
}
