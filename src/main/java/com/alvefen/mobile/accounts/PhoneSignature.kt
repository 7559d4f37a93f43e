/*
 * Signs a challenge with the phone identity and returns the signature.
 */
package com.alvefen.mobile.accounts

private suspend fun phoneSignature(challenge: String): String = PhoneIdentity.sign(challenge)
