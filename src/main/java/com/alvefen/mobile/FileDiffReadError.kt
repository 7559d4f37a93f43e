/*
 * Exception that wraps an underlying exception with its own message.
 */
package com.alvefen.mobile

internal class FileDiffReadError(message: String, cause: Exception) : Exception(message, cause)
