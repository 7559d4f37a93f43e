/*
 * Opens the connection's envelope with PhoneIdentity and decodes a Binding from it, then scopes
 * that binding to the account, Mac id, token, API origin and connection id.
 */
package com.alvefen.mobile.accounts

import com.alvefen.mobile.connection.Binding
import kotlinx.coroutines.CoroutineScope

internal class BindingDecodeBlock(
    private val connection: DeviceConnection,
    private val phone: String,
    private val current: AccountSession,
    private val macId: String,
    private val controller: AccountController,
) {
    /**
     * A null envelope fails requireNotNull before anything is decoded.
     */
    suspend operator fun invoke(scope: CoroutineScope): Binding =
		Binding.fromPayload(PhoneIdentity.open(requireNotNull(connection.envelope)), phone)
			.forAccount(current.account.id, macId, current.token, controller.api.origin, connection.id)
    }
