/*
 * Stands in for the app's one origin (BuildConfig.ACCOUNT_ORIGIN): a JDK HttpServer on 127.0.0.1
 * at a free port that serves the account service (/alvefen/v1/account/...), the relay rooms
 * (/alvefen/v1/rooms/<room>/<rpc|activity|upload>) and the update channel
 * (/alvefen/updates/android/...). The start and the tests point the app's "accountOrigin" setting
 * at origin.
 */
package com.alvefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:PORT", no path; set by start. */
    lateinit var origin: String
        private set

    val computer = Computer()
    val relay: Relay = Relay(computer) { accountId -> accounts.paid(accountId) }
    val accounts: AccountService = AccountService(computer, relay) { origin }
    val updates = UpdateChannel()

    fun start(): StubServer {
        val threads = Executors.newCachedThreadPool { task -> Thread(task, "stub-http").apply { isDaemon = true } }
        executor = threads
        server.executor = threads
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
        println("[stub] serving $origin")
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
        computer.close()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.use { it.readBytes() }
            when {
                path.startsWith("/alvefen/v1/account/") ->
                    accounts.handle(exchange.requestMethod, path.removePrefix("/alvefen/v1/account/"), body, exchange.requestHeaders::getFirst)
                path.startsWith("/alvefen/v1/rooms/") ->
                    relay.handle(path.removePrefix("/alvefen/v1/rooms/"), body, exchange.requestHeaders::getFirst)
                path.startsWith("/alvefen/updates/android/") ->
                    updates.handle(path.removePrefix("/alvefen/updates/android/"))
                else -> Reply.json(404, mapOf("error" to "not_found"))
            }
        } catch (error: Exception) {
            // An activity watch cut short by stop() is not worth a line.
            if (error !is InterruptedException) System.err.println("[stub] ${exchange.requestURI}: $error")
            Reply.json(500, mapOf("error" to "stub_failure", "message" to error.toString()))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = reply.body
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { out ->
                // A paced body goes out in ten parts spread over paceMs, as a slow download arrives.
                val parts = if (reply.paceMs > 0) 10 else 1
                for (part in 0 until parts) {
                    out.write(bytes, bytes.size * part / parts, bytes.size * (part + 1) / parts - bytes.size * part / parts)
                    out.flush()
                    if (reply.paceMs > 0) Thread.sleep(reply.paceMs / parts)
                }
            }
        }
        exchange.close()
    }
}

internal class Reply(val status: Int, val body: ByteArray?, val headers: Map<String, String> = emptyMap(), val paceMs: Long = 0) {
    companion object {
        fun json(status: Int, value: Any?, headers: Map<String, String> = emptyMap()) =
            Reply(status, Json.write(value).toByteArray(Charsets.UTF_8), headers + ("Content-Type" to "application/json; charset=utf-8"))
    }
}
