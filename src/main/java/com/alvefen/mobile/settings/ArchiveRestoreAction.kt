/*
 * Packages a restore request as a plain callback whose guard runs when it is invoked, not when it
 * is built.
 */
package com.alvefen.mobile.settings

import com.alvefen.mobile.AppController
import com.alvefen.mobile.ArchivedSession
import com.alvefen.mobile.connection.Binding

// Unarchives the session only while the same connection is still bound and online.
internal class ArchiveRestoreAction(
    private val controller: AppController,
    private val connection: Binding,
    private val session: ArchivedSession,
) : () -> Unit {
    override fun invoke() {
        // The === check compares identity, so a newly bound connection cancels the restore even if
        // it compares equal; online must be exactly true, so null or false skips it.
        if (controller.binding === connection && controller.online == true) {
            controller.setArchived(session.ref, false)
        }
    }
}
