/*
 * Implements a bottom-sheet editor for archive filters: a single provider choice plus optional
 * from/to days, each held as the date picker's midnight-UTC millis. The sheet copies the incoming
 * filters into saveable local state, rebuilds a draft ArchiveFilters on every recomposition and
 * hands that draft to onApply. One DatePickerDialog is shared by both date fields, and the
 * nullable bound records which field it is editing. Day values are turned back into calendar days
 * in UTC before formatting or zone conversion, so the shown day is the one picked whatever the
 * device offset.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.ArchiveProvider
import com.alvefen.mobile.AlveFenSheet
import com.alvefen.mobile.line

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// The date picker reports the selected day as midnight UTC.
internal fun archivePickerDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Returns the first millisecond of this day in the given zone, which need not be midnight UTC.
 */
internal fun LocalDate.archiveDayStart(zone: ZoneId): Long = atStartOfDay(zone).toInstant().toEpochMilli()

/**
 * The end is the next day's start, so the range is half-open and a from and to on the same day
 * still give from below to.
 */
internal fun LocalDate.archiveDayEnd(zone: ZoneId): Long = plusDays(1).archiveDayStart(zone)

/**
 * Goes through archivePickerDate so the label shows the picked day in UTC rather than shifting by
 * the local offset.
 */
internal fun formatArchiveDate(millis: Long): String =
    archivePickerDate(millis).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArchiveFiltersSheet(
    current: ArchiveFilters,
    providers: List<ArchiveProvider>,
    zone: ZoneId,
    onDismiss: () -> Unit,
    onApply: (ArchiveFilters) -> Unit,
) {
    // Edits stay local until Apply; dismissing the sheet leaves current untouched, and the values
    // survive configuration changes.
    var provider by rememberSaveable { mutableStateOf(current.provider) }
    var fromDate by rememberSaveable { mutableStateOf(current.fromDate) }
    var toDate by rememberSaveable { mutableStateOf(current.toDate) }
    // Null means no picker is open; FROM or TO says which field a confirmed date is written to.
    var dateBound by rememberSaveable { mutableStateOf<DateBound?>(null) }
    val draft = ArchiveFilters(provider = provider, fromDate = fromDate, toDate = toDate)
    val fromMillis = draft.fromMs(zone)
    val toMillis = draft.toMs(zone)
    // Apply is blocked only when both bounds are set and from is not before to; a missing bound
    // leaves that side open.
    val rangeInvalid = fromMillis != null && toMillis != null && fromMillis >= toMillis

    AlveFenSheet("筛选归档会话", onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip selects only its own provider, and tapping the selected chip keeps it
            // selected, so there is no way back to no provider.
            providers.forEach { option ->
                FilterChip(
                    selected = provider == option,
                    onClick = { provider = option },
                    label = { Text(option.label) },
                )
            }
        }
        ArchiveDateField(DateBound.FROM, fromDate, onClick = { dateBound = DateBound.FROM }, onClear = { fromDate = null })
        ArchiveDateField(DateBound.TO, toDate, onClick = { dateBound = DateBound.TO }, onClear = { toDate = null })
        // Passes the draft as built in this composition; closing the sheet is left to the caller.
        Button(onClick = { onApply(draft) }, modifier = Modifier.fillMaxWidth(), enabled = !rangeInvalid) {
            Text("应用")
        }
    }

    // While dateBound is null this block leaves composition, so the picker state is dropped and a
    // reopened dialog starts from the field's current value.
    dateBound?.let { bound ->
        val picker = rememberDatePickerState(initialSelectedDateMillis = if (bound == DateBound.FROM) fromDate else toDate)
        // Dismissing or cancelling only closes the dialog; the stored date changes only through
        // the confirm button, which stays disabled until a day is selected.
        DatePickerDialog(
            onDismissRequest = { dateBound = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (bound == DateBound.FROM) fromDate = picker.selectedDateMillis else toDate = picker.selectedDateMillis
                        dateBound = null
                    },
                    enabled = picker.selectedDateMillis != null,
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { dateBound = null }) { Text("取消") } }
        ) {
            DatePicker(
                state = picker,
                title = { Text(bound.label) },
            )
        }
    }
}

@Composable
private fun ArchiveDateField(
    bound: DateBound,
    value: Long?,
    onClick: () -> Unit,
    onClear: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.weight(1f).semantics { contentDescription = "选择${bound.label}" },
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = SettingsBackground, contentColor = SettingsInk),
            border = BorderStroke(1.dp, line),
        ) {
            // The weighted label takes the spare width and pushes the value text to the end of the
            // button.
            Text(bound.label, modifier = Modifier.weight(1f))
            Text(value?.let(::formatArchiveDate) ?: "不限", color = SettingsSecondary)
        }
        // The clear button appears only for a set date, and clearing returns the field to the
        // placeholder 不限.
        if (value != null) IconButton(onClick = onClear) { Icon(Icons.Outlined.Close, "清除${bound.label}") }
    }
}
