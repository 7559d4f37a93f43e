/*
 * Pairs a role label with its text; equality, hashing and copying come from the data class.
 */
package com.alvefen.mobile

data class Message(val role: String, val text: String)
