/*
 * Lists the outcomes an upload failure can be sorted into.
 */
package com.alvefen.shared

enum class UploadFailure { RETRY, REPLACE_BATCH, WAIT_FOR_BINDING, STOP }
