/*
 * Stands in for the account service behind accounts/AccountApi.kt (a sign-in and billing
 * service): code and password sign-in, password reset, me, devices and phones, the device claim
 * and logout, connecting the phone to the stand-in computer with a sealed binding envelope, and
 * the subscription. Each code it sends is printed to the log and readable through lastCode.
 * Proofs are checked against the phone's registered public key. Billing always answers unpaid:
 * paidUntil is written by test code only.
 */
package com.alvefen.stubs

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AccountService internal constructor(
    private val computer: Computer,
    private val relay: Relay,
    private val origin: () -> String,
) {
    /** Account id -> membership end (epoch ms). Only test code writes it; nothing here does. */
    val paidUntil: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    private class Account(val id: String, var email: String?, var phone: String?, var password: String?) {
        val phones = LinkedHashMap<String, Phone>()
        val revokedHosts = mutableSetOf<String>()
        var connection: Connection? = null
        val intents = mutableMapOf<String, String>()
        var order: Map<String, Any?>? = null
    }

    private class Phone(val id: String, val name: String, val publicKey: PublicKey)

    private class Token(val value: String, val accountId: String, val claim: String) {
        var phoneId: String? = null
    }

    private class Connection(val id: String, val hostId: String, val phoneId: String, val room: String, val envelope: Map<String, Any?>) {
        var active = false
    }

    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Token>()
    private val codes = HashMap<String, Pair<String, String>>()

    fun lastCode(address: String): String? = synchronized(this) { codes[address.trim()]?.first }

    fun accountId(address: String): String? = synchronized(this) { find(address.trim())?.id }

    /** Test setup: an account for an email ("@" in it) or a phone number, optionally with a password. */
    fun createAccount(address: String, password: String? = null): String = synchronized(this) {
        val value = address.trim()
        val account = find(value) ?: newAccount(if ('@' in value) "email" else "phone", value)
        if (password != null) account.password = password
        account.id
    }

    /**
     * Test setup: another phone of an existing account (a key of its own); with [controlling], that
     * phone holds the computer's active connection, so this phone sees it in use ("接管").
     */
    fun addPhone(address: String, name: String, controlling: Boolean = false): String = synchronized(this) {
        val account = find(address.trim()) ?: error("no account for $address")
        val key = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
        val phone = Phone("phone-" + id(8), name, key).also { account.phones[it.id] = it }
        if (controlling) account.connection = Connection("conn-" + id(10), Computer.HOST_ID, phone.id, Relay.encode(bytes(18)), emptyMap()).apply { active = true }
        phone.id
    }

    /** Test setup: another device removes this phone from the account (its token stays, as on the service). */
    fun revokePhone(address: String, phoneId: String) = synchronized(this) { removePhone(find(address.trim()) ?: error("no account for $address"), phoneId) }

    /** Test setup: the account's sessions expire, so each signed-in call answers 401 unauthorized. */
    fun expireSessions(address: String) = synchronized(this) { tokens.values.removeAll { it.accountId == accountId(address) } }

    /** Test setup: the computer drops the account's connection (its room closes); the resume intent stays. */
    fun dropConnection(address: String) = synchronized(this) { closeConnection(find(address.trim()) ?: error("no account for $address")) }

    internal fun paid(accountId: String): Boolean = (paidUntil[accountId] ?: 0L) > System.currentTimeMillis()

    internal fun liveToken(token: String, accountId: String): Boolean = synchronized(this) {
        tokens[token]?.let { it.accountId == accountId && it.phoneId != null } == true
    }

    private fun find(value: String) = accounts.values.firstOrNull { it.email == value || it.phone == value }

    private fun newAccount(kind: String, value: String) =
        Account("acct-" + id(8), value.takeIf { kind == "email" }, value.takeIf { kind == "phone" }, null)
            .also { accounts[it.id] = it }

    internal fun handle(method: String, path: String, bytes: ByteArray, header: (String) -> String?): Reply = synchronized(this) {
        val body = if (method == "POST") Json.obj(bytes.toString(Charsets.UTF_8)) else emptyMap()
        val bearer = header("Authorization")?.removePrefix("Bearer ")
        try {
            when (path) {
                "code" -> sendCode(body, bearer)
                "verify" -> verify(body)
                "password/login" -> passwordLogin(body)
                "password/reset" -> resetPassword(body)
                "device/claim" -> claim(body, bearer)
                "device/logout" -> logout(body, bearer)
                else -> signedIn(path, body, requireToken(bearer, claimed = true), header("X-AlveFen-Phone"))
            }
        } catch (failure: Failure) {
            Reply.json(failure.status, mapOf("error" to failure.code, "message" to failure.message))
        }
    }

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private fun fail(status: Int, code: String, message: String = code): Nothing = throw Failure(status, code, message)

    private fun requireToken(bearer: String?, claimed: Boolean): Token {
        val token = bearer?.let(tokens::get) ?: fail(401, "unauthorized")
        if (claimed && token.phoneId == null) fail(401, "unauthorized")
        return token
    }

    private fun credentials(body: Map<String, Any?>): Pair<String, String> {
        val kind = body.string("kind")?.takeIf { it == "email" || it == "phone" } ?: fail(400, "invalid_request")
        return kind to (body.string("value") ?: fail(400, "invalid_request"))
    }

    private fun sendCode(body: Map<String, Any?>, bearer: String?): Reply {
        val (kind, value) = credentials(body)
        val purpose = body.string("purpose") ?: "login"
        if (purpose == "reset" && find(value) == null) fail(404, "account_not_found")
        if (purpose == "link") requireToken(bearer, claimed = true)
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[value] = code to purpose
        println("[stub] code for $value ($kind, $purpose): $code")
        return ok(mapOf("sent" to true))
    }

    private fun useCode(value: String, body: Map<String, Any?>, purpose: String) {
        val sent = codes[value]
        if (sent == null || sent.first != body.string("code") || sent.second != purpose) fail(400, "invalid_code")
        codes.remove(value)
    }

    private fun verify(body: Map<String, Any?>): Reply {
        val (kind, value) = credentials(body)
        useCode(value, body, "login")
        val account = find(value) ?: if (body["existingOnly"] == true) fail(404, "account_not_found") else newAccount(kind, value)
        return signIn(account)
    }

    private fun passwordLogin(body: Map<String, Any?>): Reply {
        val (_, value) = credentials(body)
        val account = find(value)
        if (account?.password == null || account.password != body["password"]) fail(401, "invalid_credentials")
        return signIn(account)
    }

    private fun resetPassword(body: Map<String, Any?>): Reply {
        val (_, value) = credentials(body)
        val account = find(value) ?: fail(404, "account_not_found")
        useCode(value, body, "reset")
        account.password = body.string("password") ?: fail(400, "invalid_request")
        return signIn(account)
    }

    // A sign-in hands out a token and a device claim; the token works once the phone has claimed it.
    private fun signIn(account: Account): Reply {
        val token = Token(id(32), account.id, id(24))
        tokens[token.value] = token
        return ok(mapOf("token" to token.value, "account" to accountJson(account), "deviceClaim" to token.claim))
    }

    private fun accountJson(account: Account) = mapOf(
        "id" to account.id,
        "email" to account.email,
        "phone" to account.phone,
        "hasPassword" to (account.password != null),
    )

    private fun claim(body: Map<String, Any?>, bearer: String?): Reply {
        val token = requireToken(bearer, claimed = false)
        val account = accounts.getValue(token.accountId)
        val phoneId = body.string("id") ?: fail(400, "invalid_request")
        if (body.string("claim") != token.claim) fail(403, "invalid_claim")
        val publicKey = publicKey(body.string("publicKey") ?: fail(400, "invalid_request"))
        verifyProof(publicKey, "alvefen:device:claim:android:$phoneId:${token.claim}", body)
        account.phones[phoneId] = Phone(phoneId, body.string("name") ?: "Android", publicKey)
        token.phoneId = phoneId
        return ok(mapOf("ok" to true))
    }

    private fun logout(body: Map<String, Any?>, bearer: String?): Reply {
        val token = requireToken(bearer, claimed = true)
        val account = accounts.getValue(token.accountId)
        val phone = account.phones[body.string("id")] ?: fail(404, "phone_not_found")
        val hash = MessageDigest.getInstance("SHA-256").digest(token.value.toByteArray(Charsets.UTF_8))
        verifyProof(phone.publicKey, "alvefen:device:logout:android:${phone.id}:${Relay.encode(hash)}", body)
        removePhone(account, phone.id)
        tokens.values.removeAll { it.accountId == account.id && it.phoneId == phone.id }
        return ok(mapOf("ok" to true))
    }

    // A removed phone keeps its token, so it learns from the device list that it was removed.
    private fun removePhone(account: Account, phoneId: String) {
        account.phones.remove(phoneId)
        account.intents.remove(phoneId)
        account.connection?.takeIf { it.phoneId == phoneId }?.let { closeConnection(account) }
    }

    private fun closeConnection(account: Account) {
        account.connection?.let { relay.close(it.room) }
        account.connection = null
    }

    private fun signedIn(path: String, body: Map<String, Any?>, token: Token, phoneHeader: String?): Reply {
        val account = accounts.getValue(token.accountId)
        return when (path) {
            "me" -> ok(mapOf("account" to accountJson(account)))
            "password" -> {
                if (account.password != null && account.password != body["currentPassword"]) fail(401, "invalid_credentials")
                account.password = body.string("password") ?: fail(400, "invalid_request")
                ok(mapOf("account" to accountJson(account)))
            }
            "link" -> {
                val (kind, value) = credentials(body)
                useCode(value, body, "link")
                if (find(value)?.let { it !== account } == true) fail(409, "identity_in_use")
                if (kind == "email") account.email = value else account.phone = value
                ok(mapOf("account" to accountJson(account)))
            }
            "unlink" -> {
                val kind = body.string("kind")
                if ((if (kind == "email") account.phone else account.email) == null) fail(409, "last_sign_in_method")
                if (kind == "email") account.email = null else account.phone = null
                ok(mapOf("account" to accountJson(account)))
            }
            "devices" -> ok(devices(account, phoneHeader))
            "device/phone" -> {
                val phoneId = body.string("id") ?: fail(400, "invalid_request")
                account.phones[phoneId] = Phone(phoneId, body.string("name") ?: "Android", publicKey(body.string("publicKey") ?: fail(400, "invalid_request")))
                ok(mapOf("ok" to true))
            }
            "device/connect" -> connect(account, body)
            "device/connected" -> connected(account, body)
            "device/disconnect" -> disconnect(account, body)
            "device/revoke" -> {
                val id = body.string("id") ?: fail(400, "invalid_request")
                when (body.string("role")) {
                    "host" -> {
                        if (id != Computer.HOST_ID || id in account.revokedHosts) fail(404, "host_not_found")
                        account.revokedHosts += id
                        closeConnection(account)
                        account.intents.clear()
                    }
                    "phone" -> {
                        if (account.phones[id] == null) fail(404, "phone_not_found")
                        removePhone(account, id)
                    }
                    else -> fail(400, "invalid_request")
                }
                ok(mapOf("ok" to true))
            }
            "subscription" -> ok(subscription(account))
            "subscription/alipay/orders" -> {
                val days = body.long("days")?.toInt() ?: fail(400, "invalid_request")
                val product = products.firstOrNull { it["days"] == days } ?: fail(400, "invalid_request")
                val authority = java.net.URI(origin()).rawAuthority
                // Same form the app accepts: https, the origin's authority, 43 url-safe characters.
                account.order = product + ("checkoutUrl" to "https://$authority/alvefen/subscription/checkout/${Relay.encode(bytes(32))}")
                ok(mapOf("subscription" to subscription(account), "order" to account.order))
            }
            else -> fail(404, "not_found")
        }
    }

    private fun devices(account: Account, phoneId: String?): Map<String, Any?> {
        val connection = account.connection
        val hosts = if (Computer.HOST_ID in account.revokedHosts) emptyList() else listOf(
            mapOf(
                "id" to Computer.HOST_ID,
                "name" to computer.name,
                "online" to true,
                "recoverySupported" to true,
                "controller" to connection?.takeIf { it.active }?.let { active ->
                    mapOf("id" to active.phoneId, "name" to account.phones[active.phoneId]?.name, "intentId" to account.intents[active.phoneId])
                },
                "connection" to connection?.let {
                    mapOf(
                        "id" to it.id,
                        "state" to if (it.active) "active" else "pending",
                        // Only the phone the envelope is sealed for receives it.
                        "envelope" to it.envelope.takeIf { _ -> it.phoneId == phoneId },
                    )
                },
            ),
        )
        return mapOf(
            "hosts" to hosts,
            "phones" to account.phones.values.map { mapOf("id" to it.id, "name" to it.name) },
            "connectionRecoveryVersion" to 1,
            "resumeIntent" to phoneId?.let { account.intents[it] }?.let { mapOf("id" to it, "hostId" to Computer.HOST_ID) },
        )
    }

    private fun phoneFor(account: Account, body: Map<String, Any?>): Phone =
        account.phones[body.string("phoneId")] ?: fail(404, "phone_not_found")

    private fun requireHost(account: Account, body: Map<String, Any?>): String {
        val hostId = body.string("hostId")
        if (hostId != Computer.HOST_ID || hostId in account.revokedHosts) fail(404, "host_not_found")
        return hostId
    }

    private fun connect(account: Account, body: Map<String, Any?>): Reply {
        val hostId = requireHost(account, body)
        val phone = phoneFor(account, body)
        val intentId = body.string("resumeIntentId")
        if (intentId != null) {
            if (account.intents[phone.id] != intentId) fail(410, "intent_gone")
            verifyProof(phone.publicKey, "alvefen:resume:$hostId:${phone.id}:$intentId", body)
        } else {
            val expected = body.string("expectedPhoneId")
            verifyProof(phone.publicKey, "alvefen:connect:$hostId:${phone.id}:${expected.orEmpty()}", body)
            val controller = account.connection?.takeIf { it.active }?.phoneId
            if (controller != null && controller != phone.id && controller != expected) fail(409, "host_taken")
        }
        closeConnection(account)
        // A fresh room, token and key; the binding payload is sealed for the phone's key.
        val room = Relay.encode(bytes(18))
        val roomToken = Relay.encode(bytes(32))
        val key = bytes(32)
        val payload = Json.write(mapOf("v" to 1, "url" to origin(), "room" to room, "token" to roomToken, "key" to Relay.encode(key)))
        val connectionId = "conn-" + id(10)
        relay.open(room, roomToken, key, account.id, phone.id, hostId)
        account.connection = Connection(connectionId, hostId, phone.id, room, seal(phone.publicKey, payload))
        return ok(mapOf("connectionId" to connectionId))
    }

    private fun seal(publicKey: PublicKey, payload: String): Map<String, Any?> {
        val key = bytes(32)
        val iv = bytes(12)
        val wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        wrap.init(Cipher.ENCRYPT_MODE, publicKey)
        val data = Cipher.getInstance("AES/GCM/NoPadding")
        data.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val encoder = Base64.getEncoder()
        return mapOf(
            "key" to encoder.encodeToString(wrap.doFinal(key)),
            "iv" to encoder.encodeToString(iv),
            "data" to encoder.encodeToString(data.doFinal(payload.toByteArray(Charsets.UTF_8))),
        )
    }

    private fun connected(account: Account, body: Map<String, Any?>): Reply {
        val hostId = requireHost(account, body)
        val phone = phoneFor(account, body)
        val connection = account.connection?.takeIf { it.id == body.string("connectionId") && it.phoneId == phone.id }
            ?: fail(410, "connection_gone")
        verifyProof(phone.publicKey, "alvefen:connected:$hostId:${phone.id}:${connection.id}", body)
        connection.active = true
        account.intents.clear()
        val intentId = "intent-" + id(10)
        account.intents[phone.id] = intentId
        return ok(mapOf("ok" to true, "resumeIntentId" to intentId))
    }

    private fun disconnect(account: Account, body: Map<String, Any?>): Reply {
        val hostId = requireHost(account, body)
        val phone = phoneFor(account, body)
        val intentId = body.string("intentId")
        if (intentId != null) {
            if (account.intents[phone.id] != intentId) fail(410, "intent_gone")
            verifyProof(phone.publicKey, "alvefen:disconnect-intent:$hostId:${phone.id}:$intentId", body)
            account.intents.remove(phone.id)
            account.connection?.takeIf { it.phoneId == phone.id }?.let { closeConnection(account) }
        } else {
            val connection = account.connection?.takeIf { it.id == body.string("connectionId") }
                ?: fail(410, "connection_gone")
            verifyProof(phone.publicKey, "alvefen:disconnect:$hostId:${phone.id}:${connection.id}", body)
            if (connection.active) account.intents.remove(phone.id)
            closeConnection(account)
        }
        return ok(mapOf("ok" to true))
    }

    private val products = listOf(mapOf("days" to 30, "amountFen" to 2_800), mapOf("days" to 365, "amountFen" to 26_800))

    private fun subscription(account: Account): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val until = paidUntil[account.id]
        return mapOf(
            "serverTime" to now,
            "activeUntil" to until?.takeIf { it > now },
            "alipayUntil" to until?.takeIf { it > now },
            "expiredAt" to until?.takeIf { it <= now },
            "alipayPurchases" to true,
            "renewalEligible" to (until != null),
            "alipayProducts" to products,
            "pendingOrder" to account.order,
        )
    }

    private fun publicKey(encoded: String): PublicKey = try {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))
    } catch (error: Exception) {
        fail(400, "invalid_public_key")
    }

    private fun verifyProof(publicKey: PublicKey, message: String, body: Map<String, Any?>) {
        val valid = try {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(message.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(body.string("proof") ?: ""))
            }
        } catch (error: Exception) {
            false
        }
        if (!valid) fail(403, "invalid_proof", "proof does not match $message")
    }

    private fun ok(value: Map<String, Any?>) = Reply.json(200, value)

    private fun bytes(count: Int) = ByteArray(count).also(random::nextBytes)

    private fun id(count: Int) = UUID.randomUUID().toString().replace("-", "").take(count)
}
