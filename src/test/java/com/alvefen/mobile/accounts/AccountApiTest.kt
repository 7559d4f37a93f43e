/*
 * AccountApi's rules against a canned local server: error codes and messages, Retry-After on 429,
 * and which origins it accepts.
 */
package com.alvefen.mobile.accounts

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Every test shares one loopback server whose handler reads `reply` anew on each request, so
 * setting `reply` just before a call decides what that call receives.
 */
@RunWith(AndroidJUnit4::class)
class AccountApiTest {
    /**
     * Holds the status, the body and an optional Retry-After value; a null third element sends no
     * Retry-After header at all.
     */
    private var reply = Triple(200, "{}", null as String?)
    /**
     * Port 0 lets the system pick a free port, which `api` then reads back from `server.address`.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body, retryAfter) = reply
            retryAfter?.let { exchange.responseHeaders.add("Retry-After", it) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = AccountApi("http://127.0.0.1:${server.address.port}")

    @After
    fun stop() = server.stop(0)

    /**
     * Sets the canned reply, then requires `request` to throw; the path and the empty JSON body
     * never change what the server returns.
     */
    private fun failure(status: Int, body: String, retryAfter: String? = null): AccountRequestException {
        reply = Triple(status, body, retryAfter)
        return assertThrows(AccountRequestException::class.java) { runBlocking { api.request("code", JSONObject()) } }
    }

    @Test
    fun errorsMapToMessages() {
        // A known code gets its own fixed message, and the server's English message is dropped.
        failure(400, """{"error":"invalid_code","message":"code mismatch"}""").let {
            assertEquals("invalid_code", it.code)
            assertEquals("验证码错误或已过期，请重试。", it.message)
        }
        // "code" stands in for "error"; a message in Chinese is shown as the service wrote it.
        assertEquals("identity_in_use", failure(409, """{"code":"identity_in_use"}""").code)
        assertEquals("服务维护中", failure(503, """{"error":"x","message":"服务维护中"}""").message)
        // An unknown code or no JSON at all falls back to the status.
        assertEquals("账户或设备状态已变更，请刷新后重试。", failure(409, """{"error":"other"}""").message)
        assertEquals("账户服务暂时不可用，请稍后重试。", failure(502, "<html>").message)
        // A Retry-After of "30" reaches the exception as 30 seconds.
        failure(429, """{"error":"rate_limited"}""", "30").let {
            assertEquals("操作过于频繁，请稍后重试。", it.message)
            assertEquals(30, it.retryAfterSeconds)
        }
        // Neither "0" nor an HTTP-date value yields a retry delay; both give null.
        assertNull(failure(429, "{}", "0").retryAfterSeconds)
        assertNull(failure(429, "{}", "Wed, 21 Oct 2026 07:28:00 GMT").retryAfterSeconds)
    }

    @Test
    fun onlyHttpsOrLoopbackOrigins() {
        // A trailing slash is dropped, leaving only scheme and host.
        assertEquals("https://accounts.example", AccountApi("https://accounts.example/").origin)
        assertEquals("http://localhost:8080", AccountApi("http://localhost:8080").origin)
        // Plain http to a non-loopback host, any path, user info in the authority, and a non-http
        // scheme are all rejected at construction.
        for (bad in listOf("http://accounts.example", "https://accounts.example/api", "https://user@accounts.example", "ftp://127.0.0.1")) {
            assertThrows(IllegalArgumentException::class.java) { AccountApi(bad) }
        }
    }
}
