/*
 * Sends the attachmentDownload relay call that restores one queued file from a source attachment.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient

import org.json.JSONObject

/**
 * fileId comes from source.id, while queueId and offset pass through; the reply is returned
 * unchanged.
 */
internal suspend fun restoreQueuedFileRequest(
    client: RelayClient,
    ref: SessionRef,
    uploadId: String,
    source: AttachmentInfo,
    queueId: String,
    offset: Long,
): JSONObject = client.call(
    "attachmentDownload",
    ref.params()
        .put("uploadId", uploadId)
        .put("fileId", source.id)
        .put("queueId", queueId)
        .put("offset", offset),
)
