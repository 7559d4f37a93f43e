/*
 * Pairs a name with a lambda that opens its content, which may be null.
 */
package com.alvefen.mobile

import java.io.InputStream

data class ImageSaveSource(
    val name: String,
    val openStream: () -> InputStream?,
)
