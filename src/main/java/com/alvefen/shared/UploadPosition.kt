/*
 * Holds a file id together with its length and confirmed count.
 */
package com.alvefen.shared

data class UploadPosition(val fileId: String, val length: Long, val confirmed: Long)
