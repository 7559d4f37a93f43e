/*
 * Zero-argument callback that forwards one fixed attachment to the onFile handler it wraps.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AttachmentInfo

private class AttachmentTapAction(private val onFile: (AttachmentInfo) -> Unit, private val file: AttachmentInfo) : () -> Unit {
    override fun invoke() = onFile(file)
}
