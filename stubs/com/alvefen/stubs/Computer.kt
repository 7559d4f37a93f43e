/*
 * Stands in for the user's computer that runs the agent sessions (the far side of the relay's
 * methods, as Snapshot.kt, Session.kt, TimelineTurn.kt, ResumeSend.kt, Attachments.kt,
 * ArchiveQuery*.kt, FileDiffResult.kt, ApprovalWriteContent.kt, TaskView*.kt,
 * ConversationControlState.kt and AppController.kt read them). It keeps two agents, projects and
 * sessions in memory. A message becomes a turn whose reply is computed from its text after
 * replyDelayMs, or joins the queue while a reply runs. Words in the text make the reply stop for
 * a decision first: "计划" (or plan mode) a plan review, "问题" a question, "审批" a write
 * permission; "文件" makes it change a file, "截图" take a task frame and a page screenshot the
 * app can refresh. Sessions are addressed by
 * SessionRef.params(): the agent under "agent" and the id under the key "".
 */
package com.alvefen.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class Computer {
    companion object {
        /** The one computer's host id in the account's device list. */
        const val HOST_ID = "mac-1"
    }

    val name = "书房电脑"

    /** How long a reply runs before it settles (ms). */
    @Volatile var replyDelayMs = 1_500L

    /** Test setup: this many attachment chunks after a file's first are refused as a channel outage. */
    @Volatile var chunkOutages = 0

    /** How many archived sessions one page of an archive query holds. */
    @Volatile var archivePageSize = 20

    private class Project(val id: String, val name: String, val path: String)

    private class Message(val id: String, val role: String, val text: String, val at: Long, val clientId: String? = null, val kind: String? = null, val attachments: List<Map<String, Any?>> = emptyList())

    private class ChangedFile(val path: String, val before: List<String>, val after: List<String>)

    private class Frame(val id: String, val title: String, val at: Long, val png: ByteArray)

    private class Turn(val id: String, val text: String, val mode: String, val startedAt: Long) {
        var status = "running"
        var durationMs: Long? = null
        val messages = mutableListOf<Message>()
        val activity = mutableListOf<Map<String, Any?>>()
        val files = mutableListOf<ChangedFile>()
        val frames = mutableListOf<Frame>()
        // A page screenshot the app can have taken again (refreshTaskItem); its picture is an upload.
        var snapshot: Pair<String, UploadFile>? = null
        var snapshotAt = 0L
        var planApproved = false
        var feedback: String? = null
        var answers: String? = null
        var permission: Boolean? = null
        var task: ScheduledFuture<*>? = null
    }

    private class Queued(val id: String, var text: String, val requestId: String, val mode: String?, val attachments: List<Map<String, Any?>>)

    private class Approval(val id: String, val turnId: String, val kind: String, val json: Map<String, Any?>, val content: String? = null)

    private class Session(val agent: String, val id: String, val projectId: String, var title: String, val createdAt: Long) {
        var updatedAt = createdAt
        var lastMessageAt: Long? = null
        var completedAt: Long? = null
        var status = "idle"
        var archived = false
        var approvalMode = "request"
        var mode = "execute"
        var model: String? = null
        var effort: String? = null
        var revision = 0L
        val turns = mutableListOf<Turn>()
        val queue = mutableListOf<Queued>()
        val approvals = mutableListOf<Approval>()
        // Queue ids whose message left the queue as a turn; a withdrawn id gets no receipt.
        val delivered = mutableSetOf<String>()
        val running: Turn? get() = turns.lastOrNull()?.takeIf { it.status == "running" }
    }

    private class Upload(val id: String, val files: List<UploadFile>)

    private class UploadFile(val id: String, val name: String, val mime: String, val sha256: String, val data: ByteArray) {
        var confirmed = 0
    }

    private val lock = Object()
    private var revision = 0L
    private val projects = mutableListOf<Project>()
    private val sessions = LinkedHashMap<String, Session>()
    private val uploads = HashMap<String, Upload>()
    private val sendReceipts = HashMap<String, Map<String, Any?>>()
    private val creations = HashMap<String, String>()
    private val archiveQueries = HashMap<String, List<Session>>()
    private val timer = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "stub-computer").apply { isDaemon = true } }

    private val models = listOf(
        mapOf("id" to "standard", "name" to "标准", "efforts" to listOf("low", "medium", "high")),
        mapOf("id" to "fast", "name" to "快速", "efforts" to listOf("low", "medium")),
    )
    private val capabilities = listOf(
        "create", "send", "decide", "queue", "editQueue", "attachments", "cancelQuestion", "planMode",
        "interrupt", "stopSession", "cancelQueue", "archive", "sendQueuedNow",
    ).associateWith { true }

    init {
        val now = System.currentTimeMillis()
        projects += Project("proj-site", "网站", "/Users/dev/website")
        projects += Project("proj-notes", "笔记", "/Users/dev/notes")
        seed("codex", "proj-site", "整理发布说明", now - 3_600_000L)
        seed("claude", "proj-site", "修复登录页样式", now - 7_200_000L)
        seed("codex", "proj-notes", "周报草稿", now - 86_400_000L)
        seed("codex", "proj-notes", "旧的部署脚本", now - 5 * 86_400_000L).archived = true
        seed("claude", "proj-site", "部署检查清单", now - 3 * 86_400_000L).archived = true
    }

    private fun seed(agent: String, projectId: String, text: String, at: Long): Session {
        val session = Session(agent, newId(), projectId, text, at)
        sessions[session.id] = session
        val turn = Turn(newId(), text, "execute", at)
        turn.messages += Message(newId(), "user", text, at)
        session.turns += turn
        complete(session, turn, at + 20_000L)
        return session
    }

    fun sessionIds(): List<String> = synchronized(lock) { sessions.keys.toList() }

    internal fun close() {
        timer.shutdownNow()
    }

    private fun newId() = UUID.randomUUID().toString()

    // Every change bumps the session's revision (its activity cursor) and wakes activity watchers.
    private fun touch(session: Session) {
        revision++
        session.revision = revision
        session.updatedAt = System.currentTimeMillis()
        lock.notifyAll()
    }

    private fun later(session: Session, turn: Turn, step: () -> Unit) {
        turn.task = timer.schedule({ synchronized(lock) { if (turn.status == "running") step() } }, replyDelayMs, TimeUnit.MILLISECONDS)
    }

    /** One relay method; requestId is the envelope id, which the app also uses as a send's request id. */
    internal fun call(method: String, params: Map<String, Any?>, requestId: String): Map<String, Any?> {
        if (method == "watchActivity") return watch(params)
        synchronized(lock) {
            return when (method) {
                "snapshot" -> snapshot()
                "session" -> sessionJson(session(params), params)
                "sessionQueue" -> {
                    val session = session(params)
                    val after = params.string("after")?.toIntOrNull() ?: 0
                    mapOf("queue" to session.queue.drop(after).map(::queueJson))
                }
                "send" -> send(params, requestId)
                "resumeSendReceipt" -> sendReceipts[params.string("requestId")]
                    ?: mapOf("requestId" to params.string("requestId"), "status" to "unknown")
                "newSessionReceipt" -> creations[params.string("requestId")]?.let { mapOf("status" to "created", "id" to it) }
                    ?: mapOf("status" to "missing")
                "cancelQueued" -> {
                    val session = session(params)
                    val cancelled = session.queue.removeIf { it.id == params.string("queueId") }
                    if (cancelled) touch(session)
                    mapOf("cancelled" to cancelled)
                }
                "editQueued" -> {
                    val session = session(params)
                    val item = session.queue.firstOrNull { it.id == params.string("queueId") } ?: throw Rejected("这条消息已离开队列。")
                    item.text = params.string("text") ?: throw Rejected("消息不能为空。")
                    touch(session)
                    mapOf("edited" to true)
                }
                "sendQueuedNow" -> {
                    val session = session(params)
                    val item = session.queue.firstOrNull { it.id == params.string("queueId") } ?: throw Rejected("这条消息已离开队列。")
                    session.running?.let { interrupt(session, it) }
                    session.queue.remove(item)
                    mapOf("turnId" to startQueued(session, item).id)
                }
                "stopSession" -> {
                    val session = session(params)
                    session.running?.let { interrupt(session, it) }
                    val cancelled = session.queue.map { it.id }
                    session.queue.clear()
                    touch(session)
                    mapOf("cancelledIds" to cancelled)
                }
                "interrupt" -> {
                    val session = session(params)
                    session.turns.firstOrNull { it.id == params.string("turnId") && it.status == "running" }?.let {
                        interrupt(session, it)
                        startNext(session)
                    }
                    emptyMap()
                }
                "decision" -> decide(params)
                "setApprovalMode" -> {
                    val session = session(params)
                    val mode = params.string("approvalMode")?.takeIf { it in approvalModes } ?: throw Rejected("不支持这个审批模式。")
                    session.approvalMode = mode
                    touch(session)
                    mapOf("approvalMode" to mode)
                }
                "sessionArchiveState" -> mapOf("archived" to session(params).archived)
                "archiveSession", "unarchiveSession" -> {
                    val session = session(params)
                    session.archived = method == "archiveSession"
                    touch(session)
                    mapOf("archived" to session.archived)
                }
                "archivedSessionsQuery" -> archiveQuery(params)
                "createProject", "createProjectAtPath" -> {
                    val name = params.string("name") ?: throw Rejected("请填写项目名称。")
                    val parent = if (method == "createProject") {
                        params.string("parentId")?.let { id -> projects.firstOrNull { it.id == id }?.path ?: throw Rejected("上级项目不存在。") }
                    } else params.string("parentPath") ?: throw Rejected("请填写文件夹路径。")
                    val path = parent?.let { it.trimEnd('/') + "/" + name } ?: "/Users/dev/$name"
                    if (projects.any { it.path == path }) throw Rejected("这个文件夹已是项目。")
                    val project = Project("proj-" + newId().take(8), name, path)
                    projects += project
                    revision++
                    mapOf("project" to projectJson(project))
                }
                "managedProjects" -> mapOf("projects" to projects.map(::projectJson))
                "projectCandidates" -> mapOf(
                    "projects" to folders.filter { path -> projects.none { it.path == path } }.map { path ->
                        mapOf("id" to "folder:$path", "name" to path.substringAfterLast('/'), "path" to path, "readOnly" to false)
                    },
                )
                "removeManagedProject" -> {
                    val removed = projects.removeIf { it.id == params.string("projectId") }
                    if (!removed) throw Rejected("项目不存在。")
                    revision++
                    mapOf("removed" to true)
                }
                "hostSettings" -> mapOf(
                    "hostName" to name,
                    "accounts" to mapOf(
                        "codex" to mapOf("state" to "signed_in", "email" to "dev@example.com", "plan" to "标准"),
                        "claude" to mapOf("state" to "signed_in", "email" to "dev@example.com"),
                    ),
                )
                "fileDiff" -> fileDiff(params)
                "approvalWriteContent" -> {
                    val approval = session(params).approvals.firstOrNull { it.id == params.string("approvalId") }
                        ?: throw Rejected("审批已失效。")
                    mapOf("content" to (approval.content ?: throw Rejected("这项审批没有写入内容。")), "truncated" to false)
                }
                "attachmentBegin" -> {
                    val uploadId = params.string("uploadId") ?: throw Rejected("缺少上传编号。")
                    val files = params.maps("files").map { file ->
                        val size = file.long("size")?.takeIf { it in 0..50_000_000L } ?: throw Rejected("附件大小无效。")
                        UploadFile(file.string("id")!!, file.string("name") ?: "附件", file.string("mime") ?: "application/octet-stream", file.string("sha256").orEmpty(), ByteArray(size.toInt()))
                    }
                    if (files.isEmpty() || files.size > 5) throw Rejected("附件数量无效。")
                    uploads.getOrPut(uploadId) { Upload(uploadId, files) }
                    mapOf("uploadId" to uploadId)
                }
                "attachmentStatus" -> {
                    val upload = upload(params)
                    mapOf("uploadId" to upload.id, "offsets" to upload.files.associate { it.id to it.confirmed.toLong() })
                }
                "attachmentChunk" -> {
                    val file = upload(params).files.firstOrNull { it.id == params.string("fileId") } ?: throw Rejected("附件上传不存在或已过期。")
                    if (file.confirmed > 0 && chunkOutages > 0) {
                        chunkOutages--
                        throw Rejected("附件通道暂不可用，请稍后重试。")
                    }
                    val bytes = Relay.decode(params.string("data").orEmpty())
                    if (params.long("offset") != file.confirmed.toLong() || file.confirmed + bytes.size > file.data.size ||
                        sha256(bytes) != params.string("sha256")
                    ) throw Rejected("附件分块无效。")
                    bytes.copyInto(file.data, file.confirmed)
                    file.confirmed += bytes.size
                    mapOf("offset" to file.confirmed.toLong())
                }
                "attachmentFinish" -> {
                    val upload = upload(params)
                    mapOf("ready" to upload.files.all { it.confirmed == it.data.size && sha256(it.data) == it.sha256 })
                }
                "attachmentCancel" -> mapOf("cancelled" to (uploads.remove(params.string("uploadId")) != null))
                "attachmentPreview", "attachmentDownload" -> {
                    val file = upload(params).files.firstOrNull { it.id == params.string("fileId") } ?: throw Rejected("附件不存在。")
                    if (method == "attachmentPreview" && !file.mime.startsWith("image/")) throw Rejected("这个附件没有预览。")
                    chunk(file.data, params.long("offset") ?: 0L)
                }
                "taskFramePreview" -> {
                    val turn = session(params).turns.firstOrNull { it.id == params.string("turnId") } ?: throw Rejected("任务已失效。")
                    val frame = turn.frames.firstOrNull { it.id == params.string("frameId") } ?: throw Rejected("画面已失效。")
                    chunk(frame.png, params.long("offset") ?: 0L)
                }
                "refreshTaskItem" -> {
                    val session = session(params)
                    val turn = session.turns.firstOrNull { it.id == params.string("turnId") && it.snapshot != null } ?: throw Rejected("画面已失效。")
                    snap(turn, System.currentTimeMillis())
                    touch(session)
                    mapOf("item" to snapshotJson(turn))
                }
                else -> throw Rejected("电脑不支持这个操作（$method）。")
            }
        }
    }

    private val approvalModes = listOf("request", "auto", "full")

    /** Folders on the computer that can become projects. */
    private val folders = listOf("/Users/dev/website", "/Users/dev/notes", "/Users/dev/app", "/Users/dev/scripts")

    private fun session(params: Map<String, Any?>): Session {
        val session = sessions[params.string("")]
        if (session == null || session.agent != params.string("agent")) throw Rejected("会话不存在。")
        return session
    }

    private fun upload(params: Map<String, Any?>) = uploads[params.string("uploadId")] ?: throw Rejected("附件上传不存在或已过期。")

    // One chunk of at most 96 KiB from offset; "offset" in the answer is where the next one starts.
    private fun chunk(data: ByteArray, offset: Long): Map<String, Any?> {
        if (offset !in 0..data.size.toLong()) throw Rejected("偏移无效。")
        val end = minOf(data.size.toLong(), offset + 98_304L).toInt()
        return mapOf("total" to data.size.toLong(), "offset" to end.toLong(), "data" to Relay.encode(data.copyOfRange(offset.toInt(), end)))
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun projectJson(project: Project) = mapOf("id" to project.id, "name" to project.name, "path" to project.path, "readOnly" to false)

    private fun snapshot(): Map<String, Any?> = mapOf(
        "agents" to listOf("codex", "claude").map { agent ->
            mapOf(
                "id" to agent,
                "status" to "ready",
                "models" to models,
                "capabilities" to capabilities,
                "approvalModes" to approvalModes,
            )
        },
        "projects" to projects.map(::projectJson),
        "sessions" to sessions.values.filter { !it.archived }.map { session ->
            mapOf(
                "agent" to session.agent,
                "id" to session.id,
                "projectId" to session.projectId,
                "title" to session.title,
                "status" to session.status,
                "canSend" to true,
                "completedAt" to session.completedAt,
                "createdAtMs" to session.createdAt,
                "updatedAtMs" to session.updatedAt,
                "lastMessageAtMs" to session.lastMessageAt,
                "canArchive" to true,
            )
        },
        "draftAttachmentUploadVersion" to 1,
        "creationReceiptVersion" to 1,
        "projectManagementVersion" to 1,
        "projectCreationPathVersion" to 1,
        "claudeArchiveRevision" to revision,
    )

    private fun queueJson(item: Queued) = mapOf(
        "id" to item.id,
        "text" to item.text,
        "attachments" to item.attachments,
        "canCancel" to true,
        "canSendNow" to true,
    )

    private fun sessionJson(session: Session, params: Map<String, Any?>): Map<String, Any?> {
        val running = session.running
        val last = session.turns.lastOrNull()
        val requested = (params["queueReceiptIds"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        return mapOf(
            "agent" to session.agent,
            "id" to session.id,
            "title" to session.title,
            "status" to session.status,
            "canSend" to !session.archived,
            "projectId" to session.projectId,
            "model" to session.model,
            "effort" to session.effort,
            "models" to models,
            "mode" to session.mode,
            "modeOptions" to listOf("execute", "plan"),
            "activityVersion" to 1,
            "activityCursor" to session.revision.toString(),
            "attachmentUploadVersion" to 1,
            "fileDiffVersion" to 1,
            "interruptibleTurnId" to running?.id,
            "approvalSettings" to mapOf("current" to session.approvalMode, "options" to approvalModes),
            "approvals" to session.approvals.map { it.json },
            "controls" to mapOf(
                "running" to (running != null),
                "canStop" to (running != null),
                "canQueue" to (running != null),
                "queue" to session.queue.map(::queueJson),
            ),
            "queueReceipts" to requested.mapNotNull { id ->
                val status = if (session.queue.any { it.id == id }) "queued" else if (id in session.delivered) "received" else return@mapNotNull null
                mapOf("id" to id, "status" to status, "canEdit" to (status == "queued"))
            },
            "timeline" to session.turns.map(::turnJson),
            "taskViewVersion" to 1,
            "taskFrameVersion" to 1,
            "taskView" to last?.let { turn ->
                mapOf(
                    "turnId" to turn.id,
                    "items" to listOfNotNull(snapshotJson(turn)),
                    "frames" to turn.frames.map { frame ->
                        mapOf(
                            "id" to frame.id,
                            "turnId" to turn.id,
                            "kind" to "snapshot",
                            "title" to frame.title,
                            "capturedAtMs" to frame.at,
                            "preview" to mapOf("id" to frame.id, "name" to "${frame.id}.png", "mime" to "image/png", "size" to frame.png.size.toLong()),
                        )
                    },
                )
            },
        )
    }

    // Takes the turn's page screenshot (again): a new picture under a new upload id.
    private fun snap(turn: Turn, at: Long) {
        val png = picture(turn.text + at)
        val file = UploadFile(newId(), "页面截图.png", "image/png", sha256(png), png).apply { confirmed = png.size }
        turn.snapshot = newId().also { uploads[it] = Upload(it, listOf(file)) } to file
        turn.snapshotAt = at
    }

    private fun snapshotJson(turn: Turn) = turn.snapshot?.let { (uploadId, file) ->
        mapOf(
            "id" to "snapshot-${turn.id}", "turnId" to turn.id, "kind" to "snapshot", "title" to "页面截图", "source" to "浏览器",
            "capturedAtMs" to turn.snapshotAt, "canRefresh" to true,
            "preview" to mapOf("id" to file.id, "name" to file.name, "mime" to file.mime, "size" to file.data.size.toLong(), "previewUploadId" to uploadId),
        )
    }

    private fun turnJson(turn: Turn) = mapOf(
        "id" to turn.id,
        "status" to turn.status,
        "durationMs" to turn.durationMs,
        "messages" to turn.messages.map { message ->
            mapOf(
                "id" to message.id,
                "role" to message.role,
                "text" to message.text,
                "kind" to message.kind,
                "timestampMs" to message.at,
                "clientId" to message.clientId,
                "attachments" to message.attachments,
            )
        },
        "activity" to turn.activity,
        "files" to turn.files.map { mapOf("path" to it.path, "additions" to it.after.size.toLong(), "deletions" to it.before.size.toLong()) },
        "filesTruncated" to false,
    )

    // ---- sending and replies ----

    private fun send(params: Map<String, Any?>, requestId: String): Map<String, Any?> {
        val text = params.string("text").orEmpty()
        val attachments = params.string("attachmentUploadId")?.let { uploadId ->
            val upload = uploads[uploadId]?.takeIf { upload -> upload.files.all { it.confirmed == it.data.size } }
                ?: throw Rejected("附件上传不存在或已过期。")
            upload.files.map { file ->
                mapOf(
                    "id" to file.id, "name" to file.name, "mime" to file.mime, "size" to file.data.size.toLong(),
                    "previewUploadId" to upload.id.takeIf { file.mime.startsWith("image/") }, "downloadUploadId" to upload.id,
                )
            }
        }.orEmpty()
        if (text.isBlank() && attachments.isEmpty()) throw Rejected("消息不能为空。")
        if (params.string("") == null) {
            // A first message: the computer creates the session in the project.
            val agent = params.string("agent")?.takeIf { it == "codex" || it == "claude" } ?: throw Rejected("没有这个智能体。")
            val project = projects.firstOrNull { it.id == params.string("projectId") } ?: throw Rejected("项目不存在。")
            val session = Session(agent, newId(), project.id, text.ifBlank { "附件" }.take(30), System.currentTimeMillis())
            session.approvalMode = params.string("approvalMode")?.takeIf { it in approvalModes } ?: session.approvalMode
            session.model = params.string("model")
            session.effort = params.string("effort")
            sessions[session.id] = session
            creations[params.string("requestId") ?: requestId] = session.id
            val turn = start(session, text, params.string("mode") ?: "execute", requestId, attachments)
            return mapOf("id" to session.id, "turnId" to turn.id)
        }
        val session = session(params)
        if (session.archived) throw Rejected("会话已归档。")
        params.string("model")?.let { session.model = it }
        params.string("effort")?.let { session.effort = it }
        if (session.running != null) {
            val item = Queued(newId(), text, requestId, params.string("mode"), attachments)
            session.queue += item
            touch(session)
            val receipt = mapOf("id" to session.id, "queued" to true, "status" to "queued", "queueId" to item.id)
            sendReceipts[requestId] = receipt + ("requestId" to requestId)
            return receipt
        }
        val turn = start(session, text, params.string("mode") ?: session.mode, requestId, attachments)
        val receipt = mapOf("id" to session.id, "turnId" to turn.id, "messageId" to turn.messages.first().id, "status" to "sent")
        sendReceipts[requestId] = receipt + ("requestId" to requestId)
        return receipt
    }

    private fun start(session: Session, text: String, mode: String, clientId: String?, attachments: List<Map<String, Any?>>): Turn {
        val now = System.currentTimeMillis()
        val turn = Turn(newId(), text, mode, now)
        turn.messages += Message(newId(), "user", text, now, clientId, attachments = attachments)
        turn.activity += activity(turn, "command", "读取项目文件", "running")
        session.turns += turn
        session.mode = mode
        session.status = "running"
        session.lastMessageAt = now
        touch(session)
        later(session, turn) { progress(session, turn) }
        return turn
    }

    private fun startQueued(session: Session, item: Queued): Turn {
        session.delivered += item.id
        val turn = start(session, item.text, item.mode ?: session.mode, item.requestId, item.attachments)
        sendReceipts[item.requestId] = mapOf("requestId" to item.requestId, "id" to session.id, "turnId" to turn.id, "messageId" to turn.messages.first().id, "status" to "sent")
        return turn
    }

    private fun startNext(session: Session) {
        if (session.running == null && session.queue.isNotEmpty()) startQueued(session, session.queue.removeAt(0))
    }

    private fun activity(turn: Turn, kind: String, summary: String, state: String) = mapOf(
        "id" to newId(),
        "kind" to kind,
        "summary" to summary,
        "state" to state,
        "activityOrder" to turn.activity.size.toLong(),
        "timestampMs" to System.currentTimeMillis(),
    )

    // The reply's next step: a decision it still needs, or the finished reply.
    private fun progress(session: Session, turn: Turn) {
        val text = turn.text
        val (kind, approval) = when {
            (turn.mode == "plan" || "计划" in text) && !turn.planApproved -> {
                val plan = "计划：\n1. 阅读「${text.take(40)}」涉及的文件\n2. 修改并自测\n3. 汇报结果" +
                    (turn.feedback?.let { "\n（已按反馈调整：$it）" } ?: "")
                turn.messages += Message(newId(), "assistant", plan, System.currentTimeMillis(), kind = "plan")
                "planApproval" to mapOf("title" to "计划待确认", "detail" to plan, "planReviewVersion" to 1)
            }
            "问题" in text && turn.answers == null -> "question" to mapOf(
                "title" to "需要你的选择",
                "detail" to "继续之前请回答这个问题。",
                "questions" to listOf(
                    mapOf(
                        "id" to "q1",
                        "question" to "先处理哪一部分？",
                        "options" to listOf(mapOf("label" to "前端", "description" to "先改界面"), mapOf("label" to "后端", "description" to "先改接口")),
                        "multiSelect" to false,
                    ),
                ),
            )
            "审批" in text && turn.permission == null && session.approvalMode != "full" -> {
                val path = if ("svg" in text.lowercase()) "docs/diagram.svg" else "docs/notes.md"
                "permission" to mapOf("title" to "Write", "detail" to "写入 $path", "fileWrite" to mapOf("path" to path))
            }
            else -> {
                complete(session, turn, System.currentTimeMillis())
                startNext(session)
                touch(session)
                return
            }
        }
        val id = newId()
        val content = (approval["fileWrite"] as? Map<*, *>)?.get("path")?.let { path ->
            if (path.toString().endsWith(".svg")) {
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"60\"><rect width=\"120\" height=\"60\" fill=\"#2f6f5e\"/></svg>"
            } else "# 笔记\n\n${text}\n"
        }
        session.approvals += Approval(id, turn.id, kind, approval + mapOf("id" to id, "kind" to kind), content)
        session.status = "waiting"
        touch(session)
    }

    private fun complete(session: Session, turn: Turn, at: Long) {
        val text = turn.text
        val parts = mutableListOf("已收到「${text.take(60)}」，共 ${text.codePointCount(0, text.length)} 个字。")
        if (turn.planApproved) parts += "已按计划执行完毕。"
        turn.answers?.let { parts += "你选择了：$it。" }
        when (turn.permission) {
            true -> parts += "已写入文件。"
            false -> parts += "你拒绝了写入，未修改文件。"
            null -> {}
        }
        if ("文件" in text) {
            turn.files += ChangedFile("src/${session.title.take(8).ifBlank { "main" }}.txt", listOf("旧的内容"), listOf("新的内容", text.take(80)))
            parts += "修改了 1 个文件。"
        }
        if ("截图" in text) {
            turn.frames += Frame(newId(), "界面截图", at, picture(text))
            snap(turn, at)
            parts += "截了一张界面图。"
        }
        turn.activity.replaceAll { it + ("state" to "completed") }
        turn.messages += Message(newId(), "assistant", parts.joinToString("\n\n"), at)
        turn.status = "completed"
        turn.durationMs = at - turn.startedAt
        session.status = "completed"
        session.completedAt = at
        session.lastMessageAt = at
    }

    private fun interrupt(session: Session, turn: Turn) {
        turn.task?.cancel(false)
        turn.status = "interrupted"
        turn.durationMs = System.currentTimeMillis() - turn.startedAt
        session.approvals.removeIf { it.turnId == turn.id }
        session.status = "idle"
        touch(session)
    }

    private fun decide(params: Map<String, Any?>): Map<String, Any?> {
        val session = session(params)
        val approval = session.approvals.firstOrNull { it.id == params.string("approvalId") } ?: throw Rejected("审批已失效。")
        val turn = session.turns.first { it.id == approval.turnId }
        val allow = params["decision"] == "allow"
        session.approvals.remove(approval)
        when (approval.kind) {
            "planApproval" -> if (allow) {
                // An approved plan is carried out in execute mode.
                turn.planApproved = true
                session.mode = "execute"
            } else turn.feedback = params.string("feedback") ?: "请调整"
            "question" -> turn.answers = params.map("answers")?.values?.flatMap { (it as? List<*>).orEmpty() }?.joinToString("、")
                ?.ifBlank { null } ?: "跳过"
            else -> turn.permission = allow
        }
        session.status = "running"
        touch(session)
        later(session, turn) { progress(session, turn) }
        return emptyMap()
    }

    // Waits until the session changes from the cursor, for at most 15 s.
    private fun watch(params: Map<String, Any?>): Map<String, Any?> {
        val cursor = params.string("cursor")
        val deadline = System.currentTimeMillis() + 15_000L
        synchronized(lock) {
            while (true) {
                val current = session(params).revision.toString()
                val left = deadline - System.currentTimeMillis()
                if (current != cursor || left <= 0) return mapOf("activityCursor" to current, "changed" to (current != cursor))
                lock.wait(left)
            }
        }
    }

    private fun fileDiff(params: Map<String, Any?>): Map<String, Any?> {
        val file = session(params).turns.firstOrNull { it.id == params.string("turnId") }?.files?.firstOrNull { it.path == params.string("path") }
            ?: return mapOf("status" to "unavailable", "reason" to "missing")
        return mapOf(
            "status" to "available",
            "patches" to listOf(
                mapOf(
                    "kind" to "update",
                    "hunks" to listOf(mapOf("oldStart" to 1L, "newStart" to 1L, "lines" to file.before.map { "-$it" } + file.after.map { "+$it" })),
                ),
            ),
        )
    }

    private fun archiveQuery(params: Map<String, Any?>): Map<String, Any?> {
        val queryId = params.string("queryId") ?: throw Rejected("缺少查询编号。")
        when (params.string("action")) {
            "start" -> {
                val keyword = params.string("keyword")?.lowercase()
                val matches = sessions.values.filter { session ->
                    session.archived &&
                        (params.string("agent") == null || session.agent == params.string("agent")) &&
                        (params.long("fromMs") == null || session.updatedAt >= params.long("fromMs")!!) &&
                        (params.long("toMs") == null || session.updatedAt <= params.long("toMs")!!) &&
                        (keyword == null || session.title.lowercase().contains(keyword) || session.turns.any { turn -> turn.messages.any { keyword in it.text.lowercase() } })
                }.sortedBy { it.updatedAt }
                archiveQueries[queryId] = if (params.string("sort") == "oldest") matches else matches.reversed()
                return archivePage(queryId, 0, keyword)
            }
            "poll", "next" -> return archivePage(queryId, params.string("cursor")?.toIntOrNull() ?: 0, null)
            "cancel" -> {
                archiveQueries.remove(queryId)
                return emptyMap()
            }
            else -> throw Rejected("查询操作无效。")
        }
    }

    private fun archivePage(queryId: String, from: Int, keyword: String?): Map<String, Any?> {
        val all = archiveQueries[queryId] ?: throw Rejected("查询已失效。")
        val page = all.drop(from).take(archivePageSize)
        return mapOf(
            "sessions" to page.map { session ->
                val title = session.title
                val titleAt = keyword?.let { title.lowercase().indexOf(it) } ?: -1
                val snippet = keyword?.let { word -> session.turns.flatMap { it.messages }.firstOrNull { word in it.text.lowercase() } }
                mapOf(
                    "agent" to session.agent,
                    "id" to session.id,
                    "title" to title,
                    "projectName" to projects.firstOrNull { it.id == session.projectId }?.name,
                    "updatedAtMs" to session.updatedAt,
                    "titleMatch" to if (titleAt >= 0) mapOf("start" to titleAt, "end" to titleAt + keyword!!.length) else null,
                    "snippet" to snippet?.let {
                        val at = it.text.lowercase().indexOf(keyword!!)
                        mapOf("text" to it.text, "start" to at, "end" to at + keyword.length)
                    },
                )
            },
            "nextCursor" to (from + page.size).takeIf { it < all.size }?.toString(),
            "scanning" to false,
            "incomplete" to false,
        )
    }

    // A small picture whose colours come from the text, for task frames.
    private fun picture(text: String): ByteArray {
        val image = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        val hash = text.hashCode()
        graphics.color = Color(0xF4F1EA)
        graphics.fillRect(0, 0, 320, 200)
        for (row in 0 until 5) {
            graphics.color = Color((hash ushr (row * 4)) and 0x7F7F7F or 0x404040)
            graphics.fillRect(20, 20 + row * 34, 60 + ((hash ushr row) and 0xFF), 22)
        }
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
