/*
 * Snapshot is an immutable view of agents, projects and sessions parsed from a JSON object, along
 * with feature flags read from version fields. The derived lists are computed when the object is
 * built, so each with-method returns a copy through copy, which rebuilds them. Callers swap their
 * old snapshot for the returned one, because nothing is changed in place.
 */
package com.alvefen.mobile

import com.alvefen.shared.CreationCapabilities
import com.alvefen.shared.MobileRules
import org.json.JSONObject

data class Snapshot(
    val agents: List<Agent>,
    val projects: List<Project>,
    val sessions: List<SessionSummary>,
    val supportsDraftAttachments: Boolean = false,
    val supportsCreationReceipts: Boolean = false,
    val supportsProjectManagement: Boolean = false,
    val unavailableProjects: List<Project> = emptyList(),
    val supportsProjectCreationPath: Boolean = false,
    val claudeArchiveRevision: Long? = null,
) {
    /**
     * projectCreationRequest matches parent paths only against this list, which leaves out
     * read-only and unavailable projects.
     */
    val writableProjects: List<Project> = projects.filter { !it.readOnly && it.available }
    /**
     * distinctBy keeps the first match, so a project that appears in both lists keeps its entry
     * from projects.
     */
    val registeredProjects: List<Project> = (projects.filter { !it.readOnly } + unavailableProjects).distinctBy { it.id }
    // Optional agents enter this list only when at least one profile allows creation.
    val creatableAgents: List<Agent> = agents.filter {
        it.capabilities.create && CreationCapabilities.availableAgent(it.status.name) &&
            (!MobileRules.isOptionalAgent(it.id) || it.profiles.any(AgentProfile::canCreate))
    }

    /**
     * A project with the same id is replaced in place and keeps its position; a new id is appended
     * at the end. Either way the project is dropped from unavailableProjects.
     */
    fun withAddedProject(project: Project): Snapshot = copy(
        projects = if (projects.any { it.id == project.id }) {
            projects.map { if (it.id == project.id) project else it }
        } else projects + project,
        unavailableProjects = unavailableProjects.filterNot { it.id == project.id },
    )

    // A parent path without a matching project is sent only when creation by path is supported.
    fun projectCreationRequest(name: String, parentPath: String): Pair<String, JSONObject>? {
        // A name that is blank or only whitespace gives null, and the trimmed name is the one
        // sent.
        val trimmedName = name.trim().takeIf(String::isNotEmpty) ?: return null
        val body = JSONObject().put("name", trimmedName)
        // Without project management, parentPath is ignored and the request body holds only the
        // name.
        if (!supportsProjectManagement) return "createProject" to body
        // Only leading whitespace is removed, so the path must match a project's path exactly from
        // there on.
        val path = parentPath.trimStart()
        if (!MobileRules.absoluteProjectPath(path)) return null
        val existingParent = writableProjects.firstOrNull { it.path == path }
        return when {
            // For example, " /work" becomes "/work". If a writable project has that path, its id
            // is sent as parentId. Otherwise the path is sent with createProjectAtPath if that is
            // supported, and the result is null if not.
            existingParent != null -> "createProject" to body.put("parentId", existingParent.id)
            supportsProjectCreationPath -> "createProjectAtPath" to body.put("parentPath", path)
            else -> null
        }
    }

    fun withSessionStatus(session: Session): Snapshot = copy(
        sessions = sessions.map {
            // Only status is taken from the detailed session, and the other summary fields stay as
            // they were.
            if (it.ref == session.ref) it.copy(status = session.status) else it
        },
    )

    fun isSessionProjectUnavailable(
        ref: SessionRef,
        previous: Snapshot,
        detail: Session?,
    ): Boolean {
        // The previous snapshot's summary is checked first, skipping a blank id. Then detail is
        // used, but only if its ref matches. If neither gives an id, the result is false.
        val projectId = previous.sessions.firstOrNull { it.ref == ref }?.projectId
            ?.takeIf(String::isNotBlank)
            ?: detail?.takeIf { it.ref == ref }?.projectId ?: return false
        // The result is true only when both the project and the session are missing from this
        // snapshot.
        return projects.none { it.id == projectId } && sessions.none { it.ref == ref }
    }

    fun withClaudeArchiveState(ref: SessionRef, archived: Boolean): Snapshot = copy(
        sessions = sessions.map {
            // Sessions of agents other than Claude are never changed, even when their ref matches.
            if (it.ref == ref && ref.agent == ArchiveProvider.CLAUDE.agentId) {
                it.copy(archived = archived)
            } else it
        },
    )

    companion object {
        val empty = Snapshot(emptyList(), emptyList(), emptyList())

        fun from(json: JSONObject): Snapshot = Snapshot(
            json.objects("agents").map { item ->
                val id = item.getString("id")
                Agent(
                    id = id,
                    name = item.optString("name", id),
                    status = Status.from(item.optString("status")),
                    models = item.objects("models").map(Model::from),
                    message = item.nonBlank("message"),
                    capabilities = AgentCapabilities.from(item.optJSONObject("capabilities"), id),
                    approvalModes = item.optJSONArray("approvalModes").approvalModes(),
                    supportsModeSend = id == "claude" && item.opt("modeSendVersion") == 1,
                    profiles = item.objects("profiles").map {
                        // canCreate must be a real boolean true; a string value gives false.
                        AgentProfile(it.getString("id"), it.optString("status"), it.opt("canCreate") == true)
                    },
                )
            },
            json.objects("projects").map(Project::from),
            json.objects("sessions").map { item ->
                val agentId = item.getString("agent")
                SessionSummary(
                    ref = SessionRef(agentId, item.getString("id")),
                    projectId = item.optString("projectId"),
                    title = item.optString("title", "未命名会话"),
                    status = Status.from(item.optString("status")),
                    canSend = item.optBoolean("canSend"),
                    completedAt = item.optLong("completedAt").takeIf { it > 0L },
                    createdAtMs = item.optionalTimestampMs("createdAtMs"),
                    updatedAtMs = item.optionalTimestampMs("updatedAtMs"),
                    archived = (agentId == ArchiveProvider.CLAUDE.agentId ||
                        agentId == ArchiveProvider.DEEPSEEK.agentId) && item.opt("archived") == true,
                    profile = item.nonBlank("profile"),
                    canArchive = item.opt("canArchive") as? Boolean,
                    lastMessageAtMs = item.optionalTimestampMs("lastMessageAtMs"),
                )
            },
            supportsDraftAttachments = json.opt("draftAttachmentUploadVersion") == 1,
            supportsCreationReceipts = json.opt("creationReceiptVersion") == 1,
            supportsProjectManagement = json.opt("projectManagementVersion") == 1,
            unavailableProjects = json.objects("unavailableProjects").map { Project.from(it).copy(available = false) },
            supportsProjectCreationPath = json.opt("projectCreationPathVersion") == 1,
            claudeArchiveRevision = json.optionalIntegerLong("claudeArchiveRevision")?.takeIf { it >= 0L },
        )
    }
}
