/*
 * Shows exception messages containing non-ASCII characters to the user, and otherwise uses a fixed
 * fallback.
 */
package com.alvefen.mobile.updates

import java.io.IOException

internal fun Exception.userMessage(): String {
    return (this as? IOException)?.message?.takeIf { it.any { char -> char.code > 127 } }
        ?: (this as? IllegalArgumentException)?.message?.takeIf { it.any { char -> char.code > 127 } }
        ?: "无法连接更新服务，请稍后重试。"
}
