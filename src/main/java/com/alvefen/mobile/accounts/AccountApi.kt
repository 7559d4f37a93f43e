/*
 * Performs JSON calls to an account service over HttpURLConnection. The constructor validates the
 * base address into origin. request sends a GET, or a POST when a body is given, to that origin.
 * errorMessage turns a failed response into text carried by AccountRequestException. The origin
 * check on sessions means a session's bearer token goes only to its own origin.
 */
package com.alvefen.mobile.accounts

import android.content.Context
import com.alvefen.mobile.BuildConfig
import com.alvefen.shared.MobileRules
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The one origin of the account service, the relay check and the update channel: the
// "accountOrigin" value in the "alvefen.settings" preferences when set, otherwise
// BuildConfig.ACCOUNT_ORIGIN. The start and the tests point the app at a stand-in with it.
fun accountOrigin(context: Context): String =
    context.getSharedPreferences("alvefen.settings", Context.MODE_PRIVATE)
        .getString("accountOrigin", null) ?: BuildConfig.ACCOUNT_ORIGIN

class AccountApi(base: String = BuildConfig.ACCOUNT_ORIGIN) {
    val origin: String = run {
        val uri = URI(base.trimEnd('/'))
        require(uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && uri.path.isEmpty()
        )
        // Plain HTTP is only accepted for loopback hosts.
        require(uri.scheme == "https" || uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost"))
        uri.toASCIIString()
    }

    suspend fun request(
        path: String,
        body: JSONObject? = null,
        session: AccountSession? = null,
        phone: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // A session recorded for a different origin fails here, before any connection is opened.
        require(session == null || session.origin == origin)
        val url = URI("$origin${MobileRules.accountPath(path)}").toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx status is reported as a failure instead.
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 15_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                if (session != null) setRequestProperty("Authorization", "Bearer ${session.token}")
                if (phone != null) setRequestProperty("X-AlveFen-Phone", phone)
            }
            // A null body means the default GET. Any non-null body, even an empty object, is sent
            // as a POST with its exact UTF-8 length.
            val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
            if (payload != null) {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            val success = status in 200..299
            // errorStream can be null, and then text becomes an empty string.
            val stream = if (success) connection.inputStream else connection.errorStream
            val text = stream?.use {
                val buffer = ByteArrayOutputStream()
                val bytes = ByteArray(8_192)
                while (true) {
                    val read = it.read(bytes)
                    if (read < 0) break
                    // Response bodies are capped at 1 MiB.
                    check(buffer.size() + read <= 1_048_576) { "账户服务的响应过长。" }
                    buffer.write(bytes, 0, read)
                }
                buffer.toString(Charsets.UTF_8.name())
            }.orEmpty()
            if (!success) {
                val error = runCatching { JSONObject(text) }.getOrNull()
                val code = error?.optionalString("error") ?: error?.optionalString("code")
                // Only positive whole-second Retry-After values are kept; an HTTP date or "0"
                // gives null.
                val retry = connection.getHeaderField("Retry-After")?.toIntOrNull()?.takeIf { it > 0 }
                throw AccountRequestException(status, code, errorMessage(status, error, code), retry)
            }
            // A blank success body yields an empty object; non-JSON text throws JSONException.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun errorMessage(status: Int, details: JSONObject?, code: String?): String {
        val message = details?.optionalString("message") ?: details?.optionalString("error")
        // Server messages containing CJK characters are shown as-is.
        if (message != null && message.any { it.code in 0x4E00 until 0x9FB0 }) return message.take(300)
        // Known codes win over the status. A missing or unknown code falls back to the status
        // text, so an unknown code with 429 gets the 429 message.
        return when (code) {
            "invalid_credentials" -> "账户或密码不正确。"
            "account_not_found" -> "此邮箱或手机号尚未注册 AlveFen 账户。"
            "invalid_code" -> "验证码错误或已过期，请重试。"
            "last_sign_in_method" -> "账户须保留至少一种登录方式。"
            "contact_required" -> "请先绑定邮箱或手机号。"
            "identity_in_use" -> "此登录方式已绑定其他 AlveFen 账户。"
            "delivery_failed" -> "暂时无法发送验证码，请稍后重试。"
            "delivery_unavailable" -> "暂时无法发送验证码，请稍后重试。"
            else -> when (status) {
                400, 422 -> "请检查填写的内容后重试。"
                401 -> "登录凭据不正确或登录已过期。"
                404 -> "请求已失效或当前账户没有此设备。"
                403 -> "账户无法执行此操作。"
                409 -> "账户或设备状态已变更，请刷新后重试。"
                429 -> "操作过于频繁，请稍后重试。"
                else -> "账户服务暂时不可用，请稍后重试。"
            }
        }
    }

}
