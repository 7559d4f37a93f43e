/*
 * Tracks the version codes the user has seen and been announced; view and announce only ever move
 * them forward.
 */
package com.alvefen.mobile.updates

internal data class UpdateNotice(
    val seen: Long,
    val announced: Long,
) {
    fun unread(installed: Long, latest: Long) = hasUpdateBadge(installed, latest, seen)

    fun shouldAnnounce(installed: Long, latest: Long) =
        unread(installed, latest) && latest > announced

    fun view(code: Long) = copy(seen = maxOf(seen, code))

    fun announce(code: Long) = copy(announced = maxOf(announced, code))
}
