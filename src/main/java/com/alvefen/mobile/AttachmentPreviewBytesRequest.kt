/*
 * Builds and sends the attachmentPreview relay call for one file, starting at the given offset.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient

import org.json.JSONObject

/**
 * The relay's JSON reply is returned unchanged.
 */
internal suspend fun attachmentPreviewBytesRequest(
    client: RelayClient,
    ref: SessionRef,
    uploadId: String,
    fileId: String,
    offset: Long,
): JSONObject = client.call(
    "attachmentPreview",
    ref.params().put("uploadId", uploadId).put("fileId", fileId).put("offset", offset),
)
