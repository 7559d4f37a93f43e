package com.alvefen.mobile

/** Error raised when an attachment can't be read. */
internal class AttachmentReadError(message: String) : Exception(message)
