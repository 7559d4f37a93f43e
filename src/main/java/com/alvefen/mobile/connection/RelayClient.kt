/*
 * Sends method calls to a relay over HTTPS-style POST requests. Each request body is a JSON
 * envelope sealed by RelayCrypto, and each reply is opened by RelayCrypto under the same request
 * id. The public methods choose an endpoint (rpc, activity or upload) and pass it to request.
 * request opens the connection on the IO dispatcher and, for activity watching and frame previews,
 * makes coroutine cancellation drop the connection. exchange performs one round trip: it maps HTTP
 * status codes to RelayUnavailable, reads a size-capped body, decrypts it, and turns ok=false into
 * RelayRejected.
 */
package com.alvefen.mobile.connection

import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.params
import com.alvefen.shared.MobileRules
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

class RelayClient(
    private val binding: Binding,
    private val membershipRequired: suspend () -> Unit = {},
) {
    // Each watch uses a fresh random id. A reply missing activityCursor or changed throws a
    // JSONException from getString or getBoolean.
    suspend fun watchActivity(ref: SessionRef, cursor: String): ActivityUpdate {
        val parameters = ref.params().put("cursor", cursor).put("activityVersion", 1)
        val response = request("activity", "watchActivity", parameters, UUID.randomUUID().toString())
        return ActivityUpdate(
            cursor = response.getString("activityCursor"),
            changed = response.getBoolean("changed"),
        )
    }

    suspend fun resumeSendReceipt(ref: SessionRef, requestId: String): JSONObject {
        return call("resumeSendReceipt", ref.params().put("requestId", requestId))
    }

    // This goes straight to request rather than call, so a membership_required rejection here does
    // not run the membershipRequired hook.
    suspend fun attachmentChunk(params: JSONObject): JSONObject {
        return request("upload", "attachmentChunk", params, UUID.randomUUID().toString())
    }

    // The taskFramePreview method name makes request treat this call as cancellable, and makes
    // exchange cap the reply at 256 KiB.
    suspend fun taskFramePreview(ref: SessionRef, turnId: String, frameId: String, offset: Long): JSONObject {
        return request(
            "upload",
            "taskFramePreview",
            ref.params().put("turnId", turnId).put("frameId", frameId).put("offset", offset),
            UUID.randomUUID().toString(),
        )
    }

    suspend fun call(
        method: String,
        params: JSONObject = JSONObject(),
        id: String = UUID.randomUUID().toString(),
    ): JSONObject {
        // The hook runs only for a definite membership_required rejection, and the original
        // exception is then rethrown. If the hook itself throws, that exception propagates
        // instead.
        return try {
            request("rpc", method, params, id)
        } catch (cause: RelayRejected) {
            // 需要会员时先通知，再抛出原错误。
            if (!cause.deliveryUnknown && cause.errorCode == "membership_required") membershipRequired()
            throw cause
        }
    }

    private suspend fun request(
        endpoint: String,
        method: String,
        params: JSONObject,
        id: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The URL is binding.url with the room path appended as a plain string.
        val connection = (
            URI(binding.url + MobileRules.roomPath(binding.room, endpoint)).toURL().openConnection()
                as HttpURLConnection
            )
        // 活动监听与帧预览在取消时断开连接。
        if (endpoint == "activity" || method == "taskFramePreview") {
            // exchange blocks inside this block. If the coroutine is cancelled meanwhile, the
            // handler disconnects the connection so the blocking write or read fails. The isActive
            // check skips the exchange entirely if cancellation already happened.
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { connection.disconnect() }
                if (continuation.isActive) {
                    continuation.resumeWith(runCatching { exchange(connection, method, params, id) })
                }
            }
        } else {
            exchange(connection, method, params, id)
        }
    }

    private fun exchange(
        connection: HttpURLConnection,
        method: String,
        params: JSONObject,
        id: String,
    ): JSONObject {
        // The request is sealed with its id and the "request" label, and the reply is opened with
        // the same id and "response", which binds each reply to its request.
        val envelope = RelayCrypto.seal(
            binding,
            id,
            "request",
            JSONObject()
                .put("device", binding.device)
                .put("method", method)
                .put("params", params)
                .put("issuedAt", System.currentTimeMillis())
                .toString(),
        ).toString().toByteArray(Charsets.UTF_8)
        try {
            connection.requestMethod = "POST"
            // With redirects off, a 3xx status lands in the non-2xx branch below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 35_000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${binding.token}")
            // The session and phone headers are sent together, and only when the binding has a
            // session token for this URL.
            binding.sessionTokenFor(binding.url)?.let { session ->
                connection.setRequestProperty("X-AlveFen-Session", session)
                connection.setRequestProperty("X-AlveFen-Phone", binding.device)
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setFixedLengthStreamingMode(envelope.size)
            connection.outputStream.use { it.write(envelope) }

            val status = connection.responseCode
            // These statuses mean the device link itself is gone, so the user is asked to pick a
            // computer again. Any other non-2xx status is reported as a temporary outage with its
            // status code.
            if (status == 401 || status == 403 || status == 404 || status == 410) {
                throw RelayUnavailable("设备连接已失效，请重新选择电脑。", status)
            }
            if (status !in 200..299) {
                throw RelayUnavailable("中转服务暂时不可用（$status）。", status)
            }
            val body = connection.inputStream.use { input ->
                // 普通请求上限 12MiB；帧预览上限 256KiB。
                val limit = if (method == "taskFramePreview") 256 * 1024 else 12 * 1024 * 1024
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    // The size check runs before each write, so the buffer never exceeds the
                    // limit. For a preview, once 262144 bytes are held, any further byte throws.
                    if (output.size() + count > limit) throw RelayUnavailable("会话内容超出接收上限。")
                    output.write(buffer, 0, count)
                }
                output.toString(Charsets.UTF_8.name())
            }
            val response = JSONObject(
                RelayCrypto.open(
                    binding,
                    id,
                    "response",
                    JSONObject(body),
                ),
            )
            // A reply without "ok" throws a JSONException. deliveryUnknown counts only when it is
            // exactly the boolean true, and errorCode only when it is a string.
            if (!response.getBoolean("ok")) {
                throw RelayRejected(
                    response.optString("error", "电脑未接受请求。").take(400),
                    response.opt("deliveryUnknown") == true,
                    response.opt("errorCode") as? String,
                )
            }
            // A missing or non-object result yields an empty JSONObject.
            return response.optJSONObject("result") ?: JSONObject()
        } finally {
            // This runs on every path. In the cancellable path the cancellation handler may
            // disconnect the connection a second time.
            connection.disconnect()
        }
    }
}
