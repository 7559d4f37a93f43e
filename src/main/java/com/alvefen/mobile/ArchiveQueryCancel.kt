/*
 * Asks the relay to cancel an archived sessions query, discarding any result or failure.
 */
package com.alvefen.mobile

import com.alvefen.mobile.connection.RelayClient

internal suspend fun cancelArchiveQuery(client: RelayClient, queryId: String) =
    runCatching { client.call(ArchiveQueryMethod, archiveQueryParams("cancel", queryId)) }.let { }
