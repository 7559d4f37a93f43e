/*
 * Constants and pure checks shared by the mobile client: upload limits, optional source gating,
 * protocol path and proof-string builders, and validators for keywords, plan feedback, project
 * paths, continuation and recovery. Nothing holds state, so the checks can be called in any order.
 */
package com.alvefen.shared

/** Shared mobile rules for protocol paths and input validation. */
object MobileRules {
    const val maxAttachments = 5
    const val maxAttachmentBytes = 50_000_000L
    /**
     * Chunks are 1 MiB, so a file at the 50,000,000-byte cap spans 48 chunks.
     */
    const val attachmentChunkBytes = 1_048_576

    /** Sources that are optional. */
    fun isOptionalAgent(agent: String): Boolean =
        agent == "antigravity" || agent == "workbuddy" || agent == "workbuddy-code"

    /** An optional source is disabled when its agent is absent or its non-blank profile is not enabled. */
    fun optionalSourceDisabled(
        agent: String, profile: String?, agentPresent: Boolean, enabledProfiles: List<String>,
    ): Boolean = isOptionalAgent(agent) && (!agentPresent ||
        (!profile.isNullOrBlank() && profile !in enabledProfiles))

    /** User-facing label for an optional source profile, or null when none applies. */
    fun optionalProfileLabel(agent: String, profile: String): String? = when {
        agent == "workbuddy" && profile == "desktop" -> "办公桌面"
        agent == "antigravity" && profile == "desktop" -> "桌面"
        (agent == "antigravity" || agent == "workbuddy-code") && profile == "cli" -> "CLI"
        else -> null
    }

    /** Caps the keyword at 120 chars without splitting a surrogate pair. */
    fun limitArchiveKeyword(value: String): String {
        if (value.length <= 120) return value
        // When index 119 starts a surrogate pair that index 120 completes, cutting at 119 keeps
        // the whole pair out; e.g. a 121-char string with an emoji at 119-120 shortens to 119
        // chars.
        val cut = if (value[119].isHighSurrogate() && value[120].isLowSurrogate()) 119 else 120
        return value.take(cut)
    }

    /** Path for an account RPC. */
    fun accountPath(operation: String) = "/alvefen/v1/account/$operation"
    /** Path for a room-scoped RPC. */
    fun roomPath(room: String, endpoint: String) = "/alvefen/v1/rooms/$room/$endpoint"
    /** Context string binding a frame to its room, request and direction. */
    fun frameContext(room: String, requestId: String, direction: String) =
        "alvefen:1:$room:$requestId:$direction"
    /** Proof string for a connection action. */
    fun connectionProof(action: String, hostId: String, phoneId: String, value: String) =
        "alvefen:$action:$hostId:$phoneId:$value"

    /** Plan feedback must fit 4000 chars, contain no NUL and have a non-whitespace character. */
    fun validPlanFeedback(value: String): Boolean = value.length <= 4000 &&
        !value.contains('\u0000') && value.any { ch ->
            ch.code !in 0x09..0x0d &&
                ch.code !in 0x2000..0x200a &&
                ch !in " \u00a0\u1680\u2028\u2029\u202f\u205f\u3000\uFEFF"
        }

    /** Accepts UNC-style, POSIX and drive-letter absolute paths. */
    fun absoluteProjectPath(path: String): Boolean {
        if (path.contains('\u0000')) return false
        // Backslashes become slashes, so C:\x and \\host\share validate like their forward-slash
        // forms.
        val normalized = path.replace('\\', '/')
        if (normalized.startsWith("//")) {
            // The UNC form needs non-empty host and share segments: //host/share passes, while
            // //host and ///share fail.
            val parts = normalized.drop(2).split('/').take(2)
            return parts.size == 2 && parts.all { it.isNotEmpty() }
        }
        // Any other leading slash counts as a POSIX absolute path.
        if ('/' == normalized.firstOrNull()) return true
        // A drive path needs a letter, a colon and a slash, so "C:" and "C:foo" fail.
        return normalized.length >= 3 &&
            normalized[0].lowercaseChar() in 'a'..'z' &&
            normalized[1] == ':' &&
            normalized[2] == '/'
    }

    /** A continuation needs a Claude mode send, a target and a matching declared source. */
    fun validContinuation(
        agent: String,
        sourceId: String,
        targetId: String,
        declaredSourceId: String,
        modeSend: Boolean,
    ): Boolean = modeSend && agent == "claude" && targetId.isNotBlank() &&
        declaredSourceId == sourceId

    /** Recovery needs a matching intent, an online supported target, not stopped and not occupied. */
    fun canRecover(
        stopped: Boolean,
        intentMatches: Boolean,
        online: Boolean,
        supported: Boolean,
        occupied: Boolean,
    ): Boolean = !stopped && intentMatches && online && supported && !occupied
}
