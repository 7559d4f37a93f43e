/*
 * Identifies a preview by binding, session, attachment and maximum edge, which defaults to 2,048.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.Binding

private data class PreviewKey(
    val binding: Binding,
    val ref: SessionRef,
    val attachmentId: String,
    val maxEdge: Int = MAX_PREVIEW_EDGE,
)
