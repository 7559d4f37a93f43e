/*
 * Identifies a session by agent plus id; equality compares both fields.
 */
package com.alvefen.mobile

data class SessionRef(val agent: String, val id: String)
