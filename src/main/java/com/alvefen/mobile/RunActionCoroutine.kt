/*
 * Runs an action block and turns any failure other than cancellation into an action error. It
 * clears the controller's working state only while this coroutine is still the controller's
 * actionJob.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayRejected
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RunActionCoroutine(
    private val block: suspend () -> Unit,
    private val current: Binding,
    private val controller: AppController,
    private val mutation: Boolean,
    private val checkTarget: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // Errors are reported only if the binding hasn't changed since the action started.
            if (current === controller.binding) {
                controller.setActionError(
                    if (mutation && error !is RelayRejected) {
                        "结果尚未确认，请先刷新${checkTarget}核对。${controller.describe(error)}"
                    } else {
                        controller.describe(error)
                    },
                )
            }
        } finally {
            // Comparing identity against this coroutine's Job keeps an older action that finishes
            // late from clearing a newer action's state.
            if (controller.actionJob === scope.coroutineContext[Job]) {
                controller.actionJob = null
                controller.setWorking(false)
            }
        }
    }
}
