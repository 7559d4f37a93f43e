/*
 * Reads a string value, treating a missing key, JSON null or a blank value as absent.
 */
package com.alvefen.mobile.accounts

import org.json.JSONObject

fun JSONObject.optionalString(key: String): String? = optString(key).takeIf { !isNull(key) && it.isNotBlank() }
