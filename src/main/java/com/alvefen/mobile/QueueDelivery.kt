/*
 * Returns null unless queued is exactly true; a missing or blank queueId then throws
 * IllegalArgumentException.
 */
package com.alvefen.mobile

import org.json.JSONObject

fun JSONObject.queuedMessageId(): String? = takeIf { it.opt("queued") == true }?.let { response ->
    requireNotNull((response.opt("queueId") as? String)?.takeUnless(String::isBlank))
}
