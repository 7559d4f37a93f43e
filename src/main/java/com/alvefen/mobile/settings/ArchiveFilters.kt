/*
 * Holds optional provider and date filters for the archive, turning picked dates into millisecond
 * bounds for a time zone and into a summary text.
 */
package com.alvefen.mobile.settings

import com.alvefen.mobile.ArchiveProvider
import java.time.ZoneId

data class ArchiveFilters(
    val provider: ArchiveProvider? = null,
    val fromDate: Long? = null,
    val toDate: Long? = null,
) {
    val applied: Boolean get() = provider != null || fromDate != null || toDate != null

    fun fromMs(zone: ZoneId): Long? = fromDate?.let { archivePickerDate(it).archiveDayStart(zone) }

    fun toMs(zone: ZoneId): Long? = toDate?.let { archivePickerDate(it).archiveDayEnd(zone) }

    /**
     * The provider label comes first, then one date phrase chosen by which bounds are set, joined
     * with a spaced dot; the result is empty when no filter is set.
     */
    fun description(): String = buildList {
        if (provider != null) add(provider.label)
        when {
            fromDate != null && toDate != null -> add("${formatArchiveDate(fromDate)} 至 ${formatArchiveDate(toDate)}")
            fromDate != null -> add("${formatArchiveDate(fromDate)} 起")
            toDate != null -> add("截至 ${formatArchiveDate(toDate)}")
        }
    }.joinToString("  ·  ")
}
