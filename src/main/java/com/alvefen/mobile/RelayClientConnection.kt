/*
 * Runs the membership prompt update on the main dispatcher, with no redispatch when the caller is
 * already there.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun relayClient(connection: Binding, controller: AppController) = withContext(Dispatchers.Main.immediate) {
    updateMembershipPrompt(connection, controller)
}
