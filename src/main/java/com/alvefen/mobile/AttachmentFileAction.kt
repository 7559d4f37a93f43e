/*
 * Pairs an attachment with whether to open it when ready, plus its local file once known.
 */
package com.alvefen.mobile

import java.io.File

data class AttachmentFileAction(
    val attachment: AttachmentInfo,
    val openWhenReady: Boolean,
    val file: File? = null,
)
