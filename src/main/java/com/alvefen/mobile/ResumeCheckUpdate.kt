/*
 * Wraps the arguments of a resume-check update in a function object, so a caller holding only the
 * updated message can forward everything to the controller.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

internal class ResumeCheckUpdate(
    private val controller: AppController,
    private val connection: Binding,
    private val ref: SessionRef,
    private val message: OutgoingMessage,
    private val visit: Long,
) : (OutgoingMessage) -> Boolean {
    override fun invoke(update: OutgoingMessage) =
        controller.startResumeCheckUpdate(connection, ref, message, visit, update)
}
