/*
 * Renders the archive area of the settings screen in Compose. The entry composable checks the
 * AppController's binding and its snapshot of agents. It then either shows a toolbar with an
 * availability message or hands off to the search screen, keyed on the binding. The remaining
 * composables are the building blocks of that screen: skeleton cards while loading, an empty
 * state, and one row per archived session with a restore button. Skeleton layout comes from a
 * fixed table of bar widths and a card count computed from the measured height. Search matches
 * show by styling one character range of a title or snippet. No state is kept here; everything
 * arrives through arguments or the controller.
 */
package com.alvefen.mobile.settings

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AppController
import com.alvefen.mobile.ArchiveMatch
import com.alvefen.mobile.ArchiveProvider
import com.alvefen.mobile.ArchivedSession
import com.alvefen.mobile.LoadingHint
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.amberLight

/**
 * Shared by the unavailable message and the loading column, so both sit at the same inset.
 */
internal val ArchivePadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp)

/**
 * Used between skeleton cards and also passed to archiveSkeletonCount, so the computed count
 * matches the spacing actually laid out.
 */
internal val ArchiveItemSpacing = 8.dp

/**
 * Each skeleton row is forced to exactly this height, which keeps the count calculation in step
 * with the drawn cards.
 */
private val ArchiveSkeletonCardHeight = 72.dp

/**
 * Brush for the title and project bars; the timestamp bar and the inner shapes use flat colours
 * instead.
 */
private val ArchiveSkeletonBar = Brush.horizontalGradient(
    listOf(Color(0xFFE3EAF4), Color(0xFFEEF2F8), Color(0xFFE3EAF4)),
)

// Bar widths in dp: (title, project, updated-at).
private val ArchiveSkeletonWidths = listOf(
    Triple(154, 96, 73),
    Triple(124, 86, 63),
    Triple(163, 112, 80),
    Triple(112, 92, 58),
    Triple(146, 101, 69),
    Triple(132, 84, null),
)

/**
 * How many whole cards fit in the available height, capped at the number
 * of skeleton width presets.
 */
internal fun archiveSkeletonCount(availableHeight: Int, cardHeight: Int, spacing: Int): Int =
    (availableHeight / (cardHeight + spacing)).coerceIn(0, ArchiveSkeletonWidths.size)

/**
 * Full-screen archive view. Shows the archive search when a binding exists
 * and at least one connected agent supports an archive; otherwise a toolbar
 * with a message explaining why the archive is unavailable.
 */
@Composable
fun ArchivedSessionsContent(controller: AppController, onBack: () -> Unit) {
    val snapshot = controller.snapshot
    // Only providers that the snapshot's current agents support are offered; an empty result
    // counts as "no archive".
    val providers = ArchiveProvider.entries.filter { it.isSupported(snapshot.agents) }
    val binding = controller.binding
    // Returns early so the search is only composed with a non-null binding and at least one
    // provider.
    if (binding == null || providers.isEmpty()) {
        SettingsToolbar("已归档会话", onBack)
        Box(modifier = Modifier.padding(ArchivePadding)) {
            ArchiveAvailability(online = controller.online)
        }
        return
    }
    // Keyed on the binding so a new connection starts a fresh search.
    key(binding) {
        // The binding is smart-cast to non-null here because of the early return above.
        ArchivedSessionsSearch(controller, binding, providers, onBack)
    }
}

/**
 * Maps the three connection states to a message: null while the connection is still unknown, false
 * when offline, true when connected but no provider qualified.
 */
@Composable
fun ArchiveAvailability(online: Boolean?) {
    Text(
        text = when (online) {
            null -> "正在连接电脑…"
            false -> "连接电脑后可查看已归档会话。"
            true -> "当前电脑未提供会话归档。"
        },
        modifier = Modifier.padding(12.dp),
        color = SettingsSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Placeholder cards filling the available height, above a loading hint.
 */
@Composable
fun ArchivedSessionsLoading(message: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(ArchivePadding),
    ) {
        // weight(1f, fill = false) lets this box take at most the space left after the loading
        // hint. maxHeight therefore excludes the hint, and the cards never push the hint off
        // screen.
        BoxWithConstraints(
            modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
        ) {
            // Each card is charged its height plus one spacing, including the last card, so the
            // estimate errs low. At density 1 with 400 px available: 400 / (72 + 8) = 5 cards,
            // although they need only 392 px. With 600 px the result is 7, capped to the 6
            // presets.
            val count = archiveSkeletonCount(
                availableHeight = with(LocalDensity.current) { maxHeight.roundToPx() },
                cardHeight = with(LocalDensity.current) { ArchiveSkeletonCardHeight.roundToPx() },
                spacing = with(LocalDensity.current) { ArchiveItemSpacing.roundToPx() },
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(ArchiveItemSpacing, Alignment.Top),
            ) {
                // The count never exceeds the width table's size, so every index has a preset.
                repeat(count) { ArchiveSkeletonCard(index = it) }
            }
        }
        LoadingHint(message, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun ArchiveSkeletonCard(index: Int) {
    // The third width is null in one preset, which drops that card's timestamp bar and varies the
    // skeleton's shape.
    val (title, detail, stamp) = ArchiveSkeletonWidths[index]
    SettingsGroup {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(ArchiveSkeletonCardHeight)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(ArchiveItemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Placeholder matching the size of the badge shown in real rows.
            Box(
                modifier = Modifier
                    .size(33.dp)
                    .background(accentTint, RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(14.dp)
                        .background(Color(0xFFDDE8FB), RoundedCornerShape(4.dp)),
                )
            }
            // weight(1f) gives the text bars all the width between the icon placeholder and the
            // button placeholder.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Box(
                    Modifier
                        .size(title.dp, 10.dp)
                        .background(ArchiveSkeletonBar, RoundedCornerShape(5.dp)),
                )
                Box(
                    Modifier
                        .size(detail.dp, 7.dp)
                        .background(ArchiveSkeletonBar, RoundedCornerShape(4.dp)),
                )
                // A null stamp mirrors a session without an update time, which shows no timestamp
                // line.
                if (stamp != null) {
                    Box(
                        Modifier
                            .size(stamp.dp, 6.dp)
                            .background(Color(0xFFE9EEF6), RoundedCornerShape(3.dp)),
                    )
                }
            }
            // Stands in for the restore button.
            Box(
                modifier = Modifier
                    .size(62.dp, 32.dp)
                    .background(SettingsBackground, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Inner bar standing in for the button label.
                Box(
                    Modifier
                        .size(26.dp, 8.dp)
                        .background(Color(0xFFE1E9F8), RoundedCornerShape(4.dp)),
                )
            }
        }
    }
}

/**
 * Caller supplies the message; the list badge and centered column are fixed.
 */
@Composable
fun ArchiveEmpty(message: String) {
    SettingsGroup {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SettingsBadge(Icons.AutoMirrored.Outlined.List)
            Text(
                text = message,
                color = SettingsSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Restore is disabled while busy, so clicks during a running operation are ignored; onRestore is
 * the only action this row emits.
 */
@Composable
fun ArchivedSessionRow(
    session: ArchivedSession,
    provider: ArchiveProvider,
    busy: Boolean,
    onRestore: () -> Unit,
) {
    // DateUtils needs a Context to format the timestamp with the device's locale and clock
    // settings.
    val context = LocalContext.current
    SettingsGroup {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // A minimum height, so long titles and snippets can grow the card.
                .heightIn(min = 64.dp)
                .padding(start = 16.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsBadge(Icons.AutoMirrored.Outlined.List)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Capped at two lines unless the title contains a match,
                // which must stay visible.
                Text(
                    text = session.title.highlight(session.titleMatch),
                    color = SettingsInk,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (session.titleMatch == null) 2 else Int.MAX_VALUE,
                )
                // Blank parts are filtered before joining, so a blank project name yields just the
                // provider label with no dangling separator, for example "Label" rather than
                // "Label  ·  ".
                val identity = listOf(provider.label, session.projectName)
                    .filter { it.isNotBlank() }
                    .joinToString("  ·  ")
                Text(
                    text = identity,
                    color = SettingsSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The timestamp line appears only when updatedAtMs is non-null. It combines date,
                // time and an abbreviated month.
                session.updatedAtMs?.let { updated ->
                    Text(
                        text = "更新于 " + DateUtils.formatDateTime(
                            context,
                            updated,
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
                        ),
                        color = SettingsSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Unlike the title, the snippet has no line cap, so its highlighted match is never
                // cut off.
                session.snippet?.let { snippet ->
                    Text(
                        text = snippet.text.highlight(snippet.match),
                        color = SettingsInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The tonal button's colours are overridden to match the card background and accent
            // ink, the same pair the skeleton's button placeholder imitates.
            FilledTonalButton(
                onClick = onRestore,
                enabled = !busy,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = SettingsBackground,
                    contentColor = accentInk,
                ),
            ) {
                Text("恢复", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Builds the styled text by appending the whole string and then styling only the matched range
 * with semi-bold weight on an amber background. With match (3, 7) on "archived chat", characters 3
 * to 6 ("hive") are highlighted; a null match returns the plain text. The match's offsets must
 * fall within this string's length.
 */
private fun String.highlight(match: ArchiveMatch?): AnnotatedString = buildAnnotatedString {
    append(this@highlight)
    match?.let {
        addStyle(
            SpanStyle(fontWeight = FontWeight.SemiBold, background = amberLight),
            it.start,
            it.end,
        )
    }
}
