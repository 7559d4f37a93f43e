/*
 * Subclasses FileProvider unchanged, giving a distinct provider class for serving files by content
 * URI.
 */
package com.alvefen.mobile

import androidx.core.content.FileProvider

class AttachmentFileProvider : FileProvider()
