/*
 * Turns a timeline turn's raw activities into short displayable step labels, plus an optional live
 * status line. In processActivity, progress activities go through compactProgress, and other
 * activities use their own summary or fall back to readableLegacySummary. Both paths reject text
 * that matches internalStatus. The module-level regexes and title sets are read-only and shared by
 * both helpers.
 */
package com.alvefen.mobile

import kotlin.text.CharCategory
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A command is summarized only if its first segment fully matches one of these patterns.
 */
private val legacyCommands = listOf(
    Regex("git status(?: (?:-[sb]{1,2}|--(?:short|branch|porcelain(?:=v[12])?))){0,3}"),
    Regex("git (?:diff|log|show|ls-files)(?: --(?:short|stat|name-only|oneline))?"),
    Regex("(?:npm|pnpm|yarn|cargo|go|swift|gradle|\\./gradlew) (?:test|build|check|lint)|pytest|node --test"),
    Regex("(?:cat|head|tail|ls) [\\p{L}\\p{N}._/-]+")
)
/**
 * Unwraps wrappers such as bash -lc 'git status'; group 2 holds the quoted inner command, and the
 * backreference requires matching quotes.
 */
private val legacyShell = Regex("(?:/[\\w./-]+/)?(?:zsh|bash|sh|fish)\\s+-[a-z]*c\\s+(['\"])(.*)\\1")
private val legacyCompound = Regex("\\s*(?:&&|\\|\\|?|;)\\s*")
private val legacyTitle = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N} ./_()（）-]{2,180}")
private val legacyAgentTitles = setOf("子任务", "Agent", "Task", "spawnAgent", "followupTask", "resumeAgent", "interruptAgent", "closeAgent")
private val legacyFileSearchTitles = setOf("搜索文件", "Glob", "Grep")
private val legacyWebSearchTitles = setOf("网页搜索", "WebFetch", "WebSearch")
private val genericTitles = setOf("调用工具", "执行命令", "Bash", "PowerShell", "Read", "Write", "Edit", "wait")
private val actionVerbs = Regex("^(读取|运行|执行|搜索|检查|修改|查看|调用|启动|等待|生成|创建|更新|编辑|写入|浏览|列出|新增|删除|移动|继续|关闭)")
/**
 * ASCII punctuation ends a sentence only before whitespace or the end of the text, so "v1.2" is
 * not cut.
 */
private val statusSentenceEnd = Regex("[。！？]|[.!?](?=\\s|\$)")

// Matches code, tool output and credential-like text that must not be shown as a status line.
private val internalStatus = Regex(
    "^(?:[{\\[<#]|[+-] |\\x60{3}|\\\$ |diff --git |function\\b|(?:const|let|var|export)?\\s*[a-z_]\\w*\\s*=|(?:Chunk ID|Wall time|Process exited with code|Original token count|Final output)\\b)|\\b(?:functions\\.(?:exec|wait)|tools\\.\\w+\\s*\\(|data:[\\w/+.-]+;base64,|Bearer\\s+\\S+|(?:api[_-]?key|access[_-]?token|password|secret)\\s*[:=]|(?:sk|ghp)[-_][\\w-]{12,})",
    RegexOption.IGNORE_CASE
)

/**
 * Keeps the first non-blank line up to its first sentence end, capped at 180 characters, or
 * returns null if nothing displayable remains.
 */
private fun compactProgress(value: String?): String? {
    val first = value?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim() ?: return null
    // A control or format character rejects the whole line rather than being stripped.
    if (internalStatus.containsMatchIn(first) || first.any { it.isISOControl() || it.category == CharCategory.FORMAT }) return null
    val sentence = statusSentenceEnd.find(first)?.let { first.take(it.range.last + 1) } ?: first
    if (sentence.none { it.isLetter() }) return null
    // 179 characters plus the ellipsis give 180; dropping a trailing high surrogate avoids
    // splitting a surrogate pair.
    return if (sentence.length <= 180) sentence else "${sentence.take(179).trimEnd().dropLastWhile { it.isHighSurrogate() }}…"
}

// Fallback summary for activities without one, limited to a narrow allowlist.
private fun readableLegacySummary(activity: TimelineActivity): String? {
    val title = activity.title.trim()
    if (activity.kind == "command") {
        val source = activity.text?.lineSequence()?.firstOrNull()?.trim().orEmpty()
        val command = legacyShell.matchEntire(source)?.groupValues?.get(2)?.trim() ?: source
        // For "git status && rm x" the segment is "git status", and the label ends with an
        // ellipsis because text was cut.
        val segment = command.substring(0, legacyCompound.find(command)?.range?.first ?: command.length)
        if (segment.length <= 500 && legacyCommands.any { it.matches(segment) } && !internalStatus.containsMatchIn(segment)) return "命令 $segment${if (segment.length < command.length) "…" else ""}"
    }
    if (activity.kind == "subtask" && title in legacyAgentTitles) return "子任务"
    if (activity.kind == "search" && title in legacyFileSearchTitles) return "搜索文件"
    if (activity.kind == "search" && title in legacyWebSearchTitles) return "网页搜索"
    // Accepts a title only if it is non-generic, has 3 to 181 characters, contains a dot only
    // alongside a space, and has a space or a code point in 0x4E00..0x9FA5.
    return title.takeIf { it !in genericTitles && legacyTitle.matches(it) && !internalStatus.containsMatchIn(it) && ('.' !in it || ' ' in it) && (' ' in it || it.any { character -> character.code in 0x4E00..0x9FA5 }) }
}

// Builds the readable steps of a turn and, for a live running or awaiting turn, a one-line status from its latest step.
internal fun TimelineTurn.processActivity(live: Boolean, includeInlineCommentary: Boolean = false): ProcessActivity {
    val commentaryIds = messages.filter { it.isCommentary }.map { it.id }.toSet()
    // This is lazy, so assistant messages are compacted only when a progress activity needs the
    // comparison.
    val assistantText by lazy { messages.filter { it.role == "assistant" && it.kind != "plan" && !it.isCommentary }.mapNotNull { compactProgress(it.text) }.toSet() }
    val indexed = activity.mapNotNull { activity ->
        val progress = activity.kind == "progress"
        // Progress text that matches a compacted assistant message is dropped as a duplicate, and
        // a null summary drops the activity.
        val summary = (if (progress) compactProgress(activity.summary ?: activity.text) else activity.summary ?: readableLegacySummary(activity))?.takeUnless { progress && it in assistantText } ?: return@mapNotNull null
        // Progress steps carry no state or result; other steps without a result get one derived
        // from a failed or interrupted state.
        val activityState = activity.state.takeUnless { progress }; val result = activity.result.takeUnless { progress } ?: when (activityState) { "failed" -> "失败"; "interrupted" -> "已中断"; else -> null }
        val detail = activity.detail.takeUnless { progress || it == summary }
        activity.activityOrder to ProcessStep(activity.id, summary, activityState, result, detail)
    }
    val current = if (live && (status == TurnStatus.RUNNING || status == TurnStatus.AWAITING)) {
        // While the turn is awaiting, steps still marked running are skipped.
        val candidates = indexed.filterNot { status == TurnStatus.AWAITING && it.second.state == "running" }
        // If any step lacks an order, the last listed step wins; otherwise the highest order wins,
        // and reversing makes later steps win ties, so orders 3, 5, 5 pick the second 5.
        val source = if (candidates.any { it.first == null }) candidates.lastOrNull() else candidates.asReversed().maxByOrNull { it.first ?: 0L }
        source?.second?.takeUnless { it.id in commentaryIds }?.let { step -> val running = status == TurnStatus.RUNNING; when (step.state) { null -> step.label(running); "completed" -> step.summary.removePrefix("正在").let { if (actionVerbs.containsMatchIn(it)) "已$it" else it }; "interrupted", "failed" -> "${step.summary} → ${step.result}"; else -> step.label(running) } }
    } else null
    // associateBy keeps the last step for each id, placed where that id first occurred.
    return ProcessActivity(current, indexed.map { it.second }.filterNot { !includeInlineCommentary && it.id in commentaryIds }.associateBy { it.id }.values.toList())
}
