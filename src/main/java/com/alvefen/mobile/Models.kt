/*
 * Derives display values for the mobile client from projects, sessions, turns and JSON payloads.
 * JSON helpers map absent, null, mistyped or out-of-range fields to null or empty collections.
 * replyProgress picks a per-turn progress, and processStatus overrides it from pending approvals
 * or the session's status. displayTurns prefers a stored timeline over rebuilding turns from flat
 * messages.
 */
package com.alvefen.mobile

import com.alvefen.shared.MobileRules
import org.json.JSONArray
import org.json.JSONObject

const val APPROVAL_PREVIEW_VERSION = 1

/**
 * A label from the shared rules wins; otherwise known ids map to fixed labels, and any other id is
 * returned as is.
 */
fun agentProfileLabel(id: String, agent: String): String =
    MobileRules.optionalProfileLabel(agent, id) ?: when (id) {
        "web" -> "Web"
        "desktop" -> ""
        "headless" -> "Headless"
        "sdk" -> "SDK"
        "sdk-minimal" -> "SDK Minimal"
        "acp" -> ""
        else -> id
    }

// Projects sharing a name are labelled by the shortest path suffix that is unique within their group.
fun projectLabels(projects: List<Project>): Map<String, String> =
    projects.groupBy { it.name }.entries.flatMap { (name, group) ->
        if (group.size == 1) return@flatMap listOf(group.single().id to name)
        group.map { project ->
            val parts = project.path.replace('\\', '/').trim(*charArrayOf()).split(*charArrayOf())
            // Suffixes start at two trailing path segments and grow by one. The first length that
            // no other project in the group shares wins; failing that, the label is the whole
            // path, or the name if the path is blank.
            val suffix = (2..parts.size).firstOrNull { count ->
                group.count { it.path.replace('\\', '/').trim(*charArrayOf()).split(*charArrayOf()).takeLast(count) == parts.takeLast(count) } == 1
            }
            val label = suffix?.let { parts.takeLast(it).joinToString("/") } ?: project.path.ifBlank { name }
            project.id to label
        }
    }.toMap()

/**
 * Order matters. Approvals hide progress, and an awaiting turn is waiting. A running turn counts
 * as replying once the assistant shows text or attachments outside plans and commentary; otherwise
 * it is thinking.
 */
fun TimelineTurn.replyProgress(hasApprovals: Boolean): ReplyProgress? = when {
    hasApprovals -> null
    status == TurnStatus.AWAITING -> ReplyProgress.WAITING
    status != TurnStatus.RUNNING -> null
    messages.any { it.role == "assistant" && it.kind != "plan" && !it.isCommentary && (it.text.isNotBlank() || it.attachments.isNotEmpty()) } -> ReplyProgress.REPLYING
    else -> ReplyProgress.THINKING
}

internal fun TimelineTurn.processStatus(currentSessionStatus: Status?, hasApprovals: Boolean): TurnProcessStatus =
    when {
        hasApprovals -> TurnProcessStatus(Status.WAITING.label)
        (status == TurnStatus.RUNNING || status == TurnStatus.AWAITING) && currentSessionStatus != null && currentSessionStatus != Status.RUNNING ->
            TurnProcessStatus(
                if (currentSessionStatus == Status.WAITING) Status.WAITING.label else TurnStatus.UNKNOWN.label,
            )
        else -> replyProgress(hasApprovals).let { progress ->
            TurnProcessStatus(progress?.label ?: status.label, progress)
        }
    }

fun effortName(effort: String): String {
    val normalized = effort.trim().lowercase()
    if (normalized == "") return "Very High"
    return normalized.split(*charArrayOf()).filter { it.isNotEmpty() }
        .joinToString(" ") { value -> value.replaceFirstChar { it.titlecase() } }
}

fun Session.displayTurns(): List<TimelineTurn> {
    timeline?.let { return it }
    // A new group opens at the first message and at each user message, with "human" read as user.
    // For example, roles assistant, user, tool, assistant give two groups: [assistant] and [user,
    // tool, assistant].
    val legacy = buildList<MutableList<TimelineMessage>> {
        var seq = 0
        messages.forEach { raw ->
            val role = raw.role.lowercase().let { if (it == "human") "user" else it }
            if (isEmpty() || role == "user") add(mutableListOf())
            last().add(TimelineMessage(seq.toString(), role, raw.text, null))
            seq += 1
        }
    }
    return legacy.mapIndexed { index, group ->
        val (activities, conversation) = group.partition { it.role == "tool" || it.role == "command" }
        TimelineTurn(
            "legacy:$index",
            TurnStatus.UNKNOWN,
            null,
            conversation,
            activities.map { TimelineActivity(it.id, it.role, if (it.role == "command") "" else "", it.text) },
            emptyList(),
            false,
        )
    }
}

fun SessionRef.params(): JSONObject =
    JSONObject().put("agent", agent).put("", id)

internal fun JSONObject.nonBlank(name: String): String? =
    optString(name).takeIf { !isNull(name) && it.isNotBlank() }

internal fun JSONObject.nonNegativeLong(name: String): Long? =
    optLong(name, -1).takeIf { it >= 0 }

/**
 * Only integral JSON numbers count; any other value type, such as decimals or strings, gives null.
 */
internal fun JSONObject.optionalIntegerLong(name: String): Long? =
    when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

fun JSONObject.optionalTimestampMs(key: String): Long? =
    optionalIntegerLong(key)?.takeIf { it > 0 }

fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> List(array.length()) { index -> array.optJSONObject(index) }.filterNotNull() }.orEmpty()

internal fun JSONArray?.strings(): List<String> =
    this?.let { array -> List(array.length()) { index -> array.optString(index) }.filter { it.isNotBlank() } }.orEmpty()

/**
 * Strings that ApprovalMode.from rejects are dropped, and duplicate modes collapse.
 */
fun JSONArray?.approvalModes(): Set<ApprovalMode> =
    strings().mapNotNull(ApprovalMode::from).toSet()
