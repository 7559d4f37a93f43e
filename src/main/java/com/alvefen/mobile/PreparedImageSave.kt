/*
 * Pairs an image's name and MIME type with a function that opens its content stream.
 */
package com.alvefen.mobile

import java.io.InputStream

data class PreparedImageSave(
    val name: String,
    val mime: String,
    val openStream: () -> InputStream,
)
