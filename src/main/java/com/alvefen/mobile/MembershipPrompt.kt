/*
 * Marks an account for the membership prompt only while its connection is still current and its
 * account still selected.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

internal fun updateMembershipPrompt(connection: Binding, controller: AppController) {
    val accountId = connection.accountConnection?.accountId ?: return
    if (controller.binding != connection || controller.accounts.account?.id != accountId) return
    controller.membershipPromptAccount = accountId
}
