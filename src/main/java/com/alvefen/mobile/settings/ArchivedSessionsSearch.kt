/*
 * Shows a searchable, filterable and sortable list of archived sessions. The screen keeps the
 * keyword, provider, date range and sort in saved state and turns them into ArchiveFilters and an
 * ArchiveQuery on every recomposition. While the controller reports online, it hands that query to
 * ArchiveSearchResults. A key on the query and the archive revisions makes any change throw away
 * the results state and start a new search. ArchiveSearchResults streams pages from
 * controller.queryArchived into a list without duplicates, and a conflated channel lets the status
 * row ask for more pages.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.alvefen.mobile.AppController
import com.alvefen.mobile.ArchiveProvider
import com.alvefen.mobile.ArchiveQuery
import com.alvefen.mobile.ArchiveSort
import com.alvefen.mobile.ArchivedSession
import com.alvefen.mobile.Notice
import com.alvefen.mobile.SessionRef
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.line
import com.alvefen.mobile.limitArchiveKeyword
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.RelayRejected

import java.time.ZoneId

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

@Composable
fun ArchivedSessionsSearch(
    controller: AppController,
    connection: Binding,
    providers: List<ArchiveProvider>,
    onBack: () -> Unit,
) {
    // These five values use rememberSaveable, so they survive recreation. The two visibility flags
    // below use plain remember, so the menu and sheet start closed again.
    var keyword by rememberSaveable { mutableStateOf("") }
    var provider by rememberSaveable { mutableStateOf<ArchiveProvider?>(null) }
    var fromDate by rememberSaveable { mutableStateOf<Long?>(null) }
    var toDate by rememberSaveable { mutableStateOf<Long?>(null) }
    var sort by rememberSaveable { mutableStateOf(ArchiveSort.RECENT) }
    var filtersVisible by remember { mutableStateOf(false) }
    var sortVisible by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val zone = ZoneId.systemDefault()
    // A saved provider that is no longer in providers is dropped from the filters, so a stale
    // choice cannot narrow the query. The provider variable itself still holds that choice.
    val filters = ArchiveFilters(
        provider = if (provider in providers) provider else null,
        fromDate = fromDate,
        toDate = toDate,
    )
    // The keyword is trimmed before it goes into the query, so spaces around the typed text never
    // reach the search.
    val query = ArchiveQuery(
        keyword = keyword.trim(),
        provider = filters.provider,
        fromMs = filters.fromMs(zone),
        toMs = filters.toMs(zone),
        sort = sort,
    )
    SettingsToolbar(
        title = "已归档会话",
        onBack = onBack,
        titlePadding = 102.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ArchiveToolbarButton(
                icon = ArchiveFilterIcon,
                contentDescription = "筛选归档会话",
                active = filters.applied,
                stateDescription = if (filters.applied) "已筛选" else "未筛选",
            ) {
                // Focus is cleared first, so the soft keyboard is hidden before the filter sheet
                // opens.
                focusManager.clearFocus()
                filtersVisible = true
            }
            Box {
                val nonDefault = sort != ArchiveSort.RECENT
                ArchiveToolbarButton(
                    icon = ArchiveSortIcon,
                    contentDescription = "归档会话排序",
                    active = nonDefault,
                    stateDescription = sort.label,
                ) {
                    // Focus is cleared here as well, so the keyboard does not cover the dropdown.
                    focusManager.clearFocus()
                    sortVisible = true
                }
                DropdownMenu(
                    expanded = sortVisible,
                    onDismissRequest = { sortVisible = false },
                ) {
                    // Picking an entry stores the sort and closes the menu. The new sort changes
                    // the query, which restarts the results below.
                    ArchiveSortMenuItems(
                        sort = sort,
                        onSortChange = { sort = it; sortVisible = false },
                    )
                }
            }
        }
    }
    OutlinedTextField(
        value = keyword,
        onValueChange = { keyword = it.limitArchiveKeyword() },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
        placeholder = { Text(ArchiveChinese.KeywordPlaceholder) },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        trailingIcon = if (keyword.isNotEmpty()) {
            { IconButton(onClick = { keyword = "" }) { Icon(Icons.Rounded.Close, ArchiveChinese.ClearKeyword) } }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = Color.White,
            unfocusedBorderColor = line,
        ),
    )
    // The text summary of the active filters is shown only when a filter is applied.
    if (filters.applied) {
        Text(
            filters.description(),
            Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
            color = SettingsSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Only a value of exactly true shows results. Both false and null fall through to
    // ArchiveAvailability, which gets the raw value.
    if (controller.online == true) {
        // Rebuild the results when the query, providers, projects or archive revisions change.
        val snapshot = controller.snapshot
        // When any key value changes, key drops all remembered state inside ArchiveSearchResults
        // and relaunches its effect, so results never mix two queries or two archive states.
        key(
            query,
            providers,
            snapshot.projects,
            snapshot.unavailableProjects,
            snapshot.claudeArchiveRevision,
            controller.archiveMutationRevision,
        ) {
            ArchiveSearchResults(controller, connection, query)
        }
    } else {
        Box(Modifier.padding(ArchivePadding)) {
            ArchiveAvailability(controller.online)
        }
    }
    if (filtersVisible) {
        // The sheet starts from the current filters. Confirming writes provider, fromDate and
        // toDate back and closes the sheet. Dismissing only closes it and keeps the old values.
        ArchiveFiltersSheet(
            filters,
            providers,
            zone,
            { filtersVisible = false },
        ) { selected ->
            provider = selected.provider
            fromDate = selected.fromDate
            toDate = selected.toDate
            filtersVisible = false
        }
    }
}

@Composable
private fun ArchiveToolbarButton(
    icon: ImageVector,
    contentDescription: String,
    active: Boolean,
    stateDescription: String,
    onClick: () -> Unit,
) {
    // The state description lets accessibility services announce whether a filter or a non-default
    // sort is active, alongside the content description.
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { this.stateDescription = stateDescription },
    ) {
        Box(
            Modifier.size(38.dp).background(
                if (active) accentTint else Color.White,
                CircleShape,
            ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription,
                Modifier.size(21.dp),
                tint = if (active) accentInk else SettingsInk,
            )
        }
    }
}

@Composable
private fun ArchiveSearchResults(
    controller: AppController,
    connection: Binding,
    query: ArchiveQuery,
) {
    // knownRefs is a plain set, not state, because it is only used to drop duplicates and never
    // drives the UI.
    val sessions = remember { mutableStateListOf<ArchivedSession>() }
    val knownRefs = remember { linkedSetOf<SessionRef>() }
    // CONFLATED coalesces repeated taps while the single query loop is busy.
    val loadMore = remember { Channel<Unit>(Channel.CONFLATED) }
    // loading starts as true, so the first frame shows the loading view before the effect has run.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val incompleteState = remember { mutableStateOf(false) }
    var incomplete by incompleteState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    // Each retry bumps this counter. Because the counter is a key of the effect, the effect
    // relaunches with the same connection and query.
    val retryState = remember { mutableIntStateOf(0) }
    val retry by retryState
    // Restart the search for a new transport, a new query or a retry.
    LaunchedEffect(connection, query, retry) {
        // All state is reset before the delay, so rows from the previous query disappear at once
        // instead of after the debounce.
        sessions.clear()
        knownRefs.clear()
        loading = true
        hasMore = false
        incomplete = false
        errorMessage = null
        // Debounce bursts of query changes; a cancelled effect never sends its request.
        delay(300L)
        try {
            // moreSignal suspends on the channel until the status row sends a request. The
            // callback runs once per delivered page, together with whether that page is still
            // loading.
            controller.queryArchived(
                connection = connection,
                query = query,
                moreSignal = { awaitLoadMore(loadMore) },
            ) { page, pageLoading ->
                // Add only unseen refs so a retransmitted page cannot duplicate rows.
                val newSessions = buildList {
                    for (session in page.sessions) {
                        // add returns false for a ref that was seen before. For example, if A is
                        // already known and a page brings A and B, only B is appended.
                        if (knownRefs.add(session.ref)) add(session)
                    }
                }
                sessions.addAll(newSessions)
                // Offer "load more" only once the page has finished loading.
                hasMore = page.nextCursor != null && !pageLoading
                loading = pageLoading
                incomplete = page.incomplete
            }
        } catch (error: RelayRejected) {
            errorMessage = error.message
            loading = false
            hasMore = false
        }
    }
    // The status text says "loading" when no keyword is set and "searching" otherwise. It is used
    // both by the full-screen loader and by the status row.
    val statusText = if (query.keyword.isEmpty()) "正在加载归档会话…" else "正在搜索归档会话…"
    // The full-screen loader replaces the list only when there is nothing else to show: no rows,
    // no partial-failure notice and no action error. Otherwise the list renders with its status
    // row.
    if (loading && sessions.isEmpty() && !incomplete && controller.archiveActionError == null) {
        ArchivedSessionsLoading(statusText)
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = ArchivePadding,
        verticalArrangement = Arrangement.spacedBy(ArchiveItemSpacing),
    ) {
        // An archive action error from the controller is pinned above the results under a fixed
        // key.
        controller.archiveActionError?.let { message ->
            item(key = "actionError") {
                ArchiveSearchNotice(message, controller)
            }
        }
        if (incomplete) {
            item(key = "partialFailure") {
                PartialQueryFailureItem()
            }
        }
        // Each row key combines the agent and id of its ref. Because knownRefs removes duplicates,
        // every key is unique, as LazyColumn requires, and rows keep their identity as pages are
        // appended.
        items(count = sessions.size, key = { index -> "session:${sessions[index].ref.agent}:${sessions[index].ref.id}" }) { index ->
            val session = sessions[index]
            // The row names the provider whose agent the session belongs to; its restore action
            // checks the connection again when tapped.
            ArchiveProvider.entries.firstOrNull { it.agentId == session.ref.agent }?.let { provider ->
                ArchivedSessionRow(session, provider, controller.archiveBusy, ArchiveRestoreAction(controller, connection, session))
            }
        }
        // The status row always comes last. It gets the retry callback and the loadMore channel,
        // so paging and retries both start from the bottom of the list.
        item(key = "queryStatus") {
            ArchiveSearchStatusItem(
                loadingMessage = statusText,
                sessions = sessions,
                query = query,
                error = errorState,
                retry = retryState,
                loading = loadingState,
                canLoadMore = hasMoreState,
                loadMore = loadMore,
                incomplete = incompleteState,
            )
        }
    }
}

/**
 * One entry per sort order; the current one carries a check mark.
 */
@Composable
private fun ArchiveSortMenuItems(sort: ArchiveSort, onSortChange: (ArchiveSort) -> Unit) {
    ArchiveSort.entries.forEach { option ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = { onSortChange(option) },
            trailingIcon = if (option == sort) {
                { Icon(Icons.Rounded.Check, contentDescription = null, tint = accentInk) }
            } else {
                null
            },
        )
    }
}

/**
 * Tells that some archive sources could not be read, so the list may miss sessions.
 */
@Composable
private fun PartialQueryFailureItem() {
    Notice("部分归档会话暂时无法读取，结果可能不完整。")
}

/**
 * The Chinese texts of the keyword field.
 */
private object ArchiveChinese {
    const val KeywordPlaceholder = "搜索标题或内容"
    const val ClearKeyword = "清除关键词"
}
