/*
 * Builds a device operation's JSON request body from the pending session's token, a device name
 * and PhoneIdentity's public-key and signing functions.
 */
package com.alvefen.mobile.accounts

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeviceOperationBodyBlock(
    private val operation: DeviceOperation,
    private val pending: AccountSession,
) {
    /**
     * The device name is Build.MODEL, replaced by "Android" when blank and then cut to 80
     * characters, so a 100-character model keeps only its first 80.
     */
    suspend operator fun invoke(scope: CoroutineScope): JSONObject =
		operation.requestBody(
			pending.token,
			Build.MODEL.ifBlank { "Android" }.take(80),
			PhoneIdentity::publicKey,
			PhoneIdentity::sign,
		)
}
