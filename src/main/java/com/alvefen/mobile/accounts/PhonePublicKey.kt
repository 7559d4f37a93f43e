/*
 * Returns the phone identity's public key through a suspending wrapper.
 */
package com.alvefen.mobile.accounts

internal suspend fun phonePublicKey(): String = PhoneIdentity.publicKey()
