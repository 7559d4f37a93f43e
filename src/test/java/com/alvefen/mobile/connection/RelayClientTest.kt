/*
 * These tests run RelayClient against a local HttpServer that plays the relay. The handler opens
 * each sealed envelope with RelayCrypto under the shared binding and appends the decrypted
 * request, together with the URL path and Authorization header, to `seen`. It then answers with
 * whatever `status`, `answer` and `replyId` hold at that moment, so each test sets them before its
 * call. `failure` runs one suspending call, requires it to throw, and hands back the exception
 * cast to the type the test names.
 */
package com.alvefen.mobile.connection

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The relay envelope and how RelayClient maps HTTP statuses and refusals. */
class RelayClientTest {
    /**
     * Port 0 lets the system pick a free port; `binding` builds its relay URL from that port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    /**
     * The assertions below show "room-1" appearing in the URL path, "tok" in the bearer header and
     * "phone-1" as the request's device. Both sides seal and open with the same 32-byte key.
     */
    private val binding = Binding("http://127.0.0.1:${server.address.port}", "room-1", "tok", ByteArray(32) { it.toByte() }, "phone-1")

    // What the relay answers next: an HTTP status, or (status 200) the plaintext to seal for this request.
    private var status = 200
    /**
     * By default the relay accepts the call and returns no result.
     */
    private var answer: (JSONObject) -> JSONObject = { JSONObject().put("ok", true) }
    /**
     * When set, the response is sealed under this id and not under the request's own id.
     */
    private var replyId: String? = null
    private val seen = mutableListOf<JSONObject>()

    init {
        server.createContext("/") { exchange ->
            val envelope = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val id = envelope.getString("id")
            // If the client sealed the envelope under a different id or purpose, this open throws
            // and the exchange gets no reply.
            val request = JSONObject(RelayCrypto.open(binding, id, "request", envelope))
            // `put` returns the same object, so `seen` holds the decrypted request with `path` and
            // `auth` added to it.
            seen += request.put("path", exchange.requestURI.path).put("auth", exchange.requestHeaders.getFirst("Authorization"))
            // A non-200 status gets a bare, unsealed "{}", so the outcome depends on the status
            // alone.
            val body = if (status == 200) {
                RelayCrypto.seal(binding, replyId ?: id, "response", answer(request).toString()).toString()
            } else {
                "{}"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The cast is unchecked. If the call throws some other exception type, the mismatch surfaces
     * as a ClassCastException wherever the caller uses the result as `T`.
     */
    private fun <T> failure(block: suspend () -> Any?): T {
        try {
            runBlocking { block() }
        } catch (error: Exception) {
            @Suppress("UNCHECKED_CAST")
            return error as T
        }
        fail("expected a failure")
        // JUnit's `fail` is declared to return nothing, so this throw is what lets the function
        // satisfy its `T` return type.
        throw AssertionError()
    }

    @Test
    fun sealsTheRequestAndOpensTheResult() = runBlocking {
        // The result echoes the request's method name, which proves the method travelled inside
        // the sealed request.
        answer = { request -> JSONObject().put("ok", true).put("result", JSONObject().put("echo", request.getString("method"))) }
        val result = RelayClient(binding).call("snapshot", JSONObject().put("a", 1))
        assertEquals("snapshot", result.getString("echo"))
        val request = seen.single()
        assertEquals("/alvefen/v1/rooms/room-1/rpc", request.getString("path"))
        assertEquals("Bearer tok", request.getString("auth"))
        assertEquals("phone-1", request.getString("device"))
        assertEquals(1, request.getJSONObject("params").getInt("a"))
    }

    @Test
    fun aReplySealedForAnotherRequestIsRefused() {
        replyId = "other"
        val error = failure<Exception> { RelayClient(binding).call("snapshot") }
        // A response sealed for the id "other" is refused with IllegalArgumentException, not
        // returned.
        assertTrue(error is IllegalArgumentException)
    }

    @Test
    fun goneLinkAndOutageStatuses() {
        // Each of these four statuses keeps its code on the exception and shares one link-invalid
        // message.
        for (code in listOf(401, 403, 404, 410)) {
            status = code
            val error = failure<RelayUnavailable> { RelayClient(binding).call("snapshot") }
            assertEquals(code, error.status)
            assertEquals("设备连接已失效，请重新选择电脑。", error.message)
        }
        // A 500 or a 302 counts as an outage, and the status number is written into the message.
        for (code in listOf(500, 302)) {
            status = code
            val error = failure<RelayUnavailable> { RelayClient(binding).call("snapshot") }
            assertEquals(code, error.status)
            assertEquals("中转服务暂时不可用（$code）。", error.message)
        }
    }

    @Test
    fun refusalsCarryTheirCodeAndOnlyADefiniteMembershipRefusalCallsTheHook() {
        var prompts = 0
        // The trailing lambda is the hook; `prompts` counts how often it runs.
        val client = RelayClient(binding) { prompts++ }
        // An explicit error text becomes the message, and a definite membership refusal runs the
        // hook once.
        answer = { JSONObject().put("ok", false).put("error", "会员已到期").put("errorCode", "membership_required") }
        val gated = failure<RelayRejected> { client.call("send") }
        assertEquals("会员已到期", gated.message)
        assertEquals("membership_required", gated.errorCode)
        assertFalse(gated.deliveryUnknown)
        assertEquals(1, prompts)

        // With delivery unknown, the hook is not called again and the message falls back to a
        // default, because no error text was sent.
        answer = { JSONObject().put("ok", false).put("errorCode", "membership_required").put("deliveryUnknown", true) }
        val unknown = failure<RelayRejected> { client.call("send") }
        assertTrue(unknown.deliveryUnknown)
        assertEquals("电脑未接受请求。", unknown.message)
        assertEquals(1, prompts)

        // Only the exact boolean true and a string code count.
        answer = { JSONObject().put("ok", false).put("error", "x").put("errorCode", 7).put("deliveryUnknown", "true") }
        // The numeric errorCode is dropped, and the string "true" does not mark delivery as
        // unknown.
        val loose = failure<RelayRejected> { client.call("send") }
        assertNull(loose.errorCode)
        assertFalse(loose.deliveryUnknown)
        assertEquals(1, prompts)
    }
}
