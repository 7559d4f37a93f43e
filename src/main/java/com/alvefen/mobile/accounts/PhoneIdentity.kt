/*
 * Keeps one RSA key pair in the Android Keystore and uses it to publish a public key, sign text
 * and open envelopes sealed to it. Every public call goes through the synchronized pair(), which
 * returns the stored entry under the alias or generates the pair the first time. openPhoneEnvelope
 * unwraps an AES key with RSA-OAEP, then decrypts the GCM data with that key, and it works with
 * any private key passed to it.
 */
package com.alvefen.mobile.accounts

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// Android Keystore holder for the account-phone RSA key pair. It is generated
// on first use. Access is synchronized so the key pair is only generated once.
object PhoneIdentity {
    /**
     * Changing the alias makes pair() generate a new key pair, so public keys handed out earlier
     * no longer match.
     */
    private const val alias = "com.alvefen.mobile.account-phone.v1"

    // The base64 DER public key of the phone key pair.
    fun publicKey(): String = Base64.getEncoder().encodeToString(pair().certificate.publicKey.encoded)

    // A SHA-256/RSA signature over the supplied text with the phone private key.
    fun sign(message: String): String {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(pair().privateKey)
        signature.update(message.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    // Opens an RSA-OAEP/AES-GCM envelope sealed to this phone.
    fun open(envelope: JSONObject): String = openPhoneEnvelope(pair().privateKey, envelope)

    /**
     * Synchronized so two threads can't both find no entry and each generate a key pair under the
     * same alias.
     */
    @Synchronized
    private fun pair(): KeyStore.PrivateKeyEntry {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        // Both SHA-1 and SHA-256 digests are allowed because envelopes use OAEP with SHA-1, while
        // signing uses SHA256withRSA.
        generator.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN
            ).setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build()
        )
        generator.generateKeyPair()
        // The entry is read back because callers need a PrivateKeyEntry with its certificate,
        // which publicKey() reads from.
        return store.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }
}

fun openPhoneEnvelope(privateKey: PrivateKey, envelope: JSONObject): String {
    val decoder = Base64.getDecoder()
    // The AES key is wrapped with RSA-OAEP using SHA-1 and SHA-1 MGF1.
    val keyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
    keyCipher.init(Cipher.DECRYPT_MODE, privateKey)
    // The key, iv and data fields are base64 strings, and getString throws if one is missing.
    val key = keyCipher.doFinal(decoder.decode(envelope.getString("key")))
    val iv = decoder.decode(envelope.getString("iv"))
    // Only a 32-byte AES-256 key and a 12-byte GCM nonce are accepted; otherwise require throws
    // IllegalArgumentException.
    require(key.size == 32 && iv.size == 12)
    val dataCipher = Cipher.getInstance("AES/GCM/NoPadding")
    dataCipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    // With a 128-bit tag, doFinal throws when the tag fails to verify, so altered data never
    // yields text.
    return String(dataCipher.doFinal(decoder.decode(envelope.getString("data"))), Charsets.UTF_8)
}
