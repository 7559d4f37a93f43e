/*
 * Cancels an upload through a relay client and params that the caller builds.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient
import kotlinx.coroutines.Job
import org.json.JSONObject

/** Waits for the upload job, then asks the relay to cancel the upload, ignoring failures of the request. */
internal suspend fun cancelUploadForSwitch(job: Job?, client: RelayClient, params: JSONObject) {
    // With a null job, the cancel is sent at once.
    job?.join()
    runCatching { client.call("attachmentCancel", params) }
}
