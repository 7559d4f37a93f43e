/*
 * Holds sets of upload-progress and uncertain-send markers, and the gate that decides whether a
 * new draft may start from a snapshot, and AppController, the view model that owns the binding,
 * the accounts, the updates and the workspace state every screen reads.
 */
package com.alvefen.mobile

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvefen.mobile.accounts.AccountApi
import com.alvefen.mobile.accounts.AccountController
import com.alvefen.mobile.accounts.accountOrigin
import com.alvefen.mobile.connection.AccountState
import com.alvefen.mobile.connection.AgentAccount
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import com.alvefen.mobile.connection.HostSettings
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayRejected
import com.alvefen.mobile.connection.RelayUnavailable
import com.alvefen.mobile.navigation.SessionNotification
import com.alvefen.mobile.updates.AppUpdates
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val uploadInProgress = setOf(DeliveryStatus.UPLOADING, DeliveryStatus.UPLOAD_WAITING)
private val legacyUncertainSend = listOf("尚未确认", "结果未知", "Codex 请求超时", "Codex 连接已断开", "电脑服务处理失败", "did not receive the follow-up")

/**
 * A null online value counts as offline, and both ids must appear in the snapshot's lists.
 */
internal fun Snapshot.canStartDraft(online: Boolean?, hasDraft: Boolean, projectId: String?, agentId: String?): Boolean {
    return online == true && !hasDraft && writableProjects.any { it.id == projectId } &&
        creatableAgents.any { it.id == agentId }
}

/**
 * The app's hub: owns the stored binding, the account controller, the update checks, the relay
 * client and the attachment caches, and holds the workspace state that screens read as Compose
 * state. Relay work runs in viewModelScope and drops its result once the binding it started with
 * has been replaced.
 */
class AppController(application: Application) : AndroidViewModel(application) {
    internal val store = BindingStore(application)
    internal val api = AccountApi(accountOrigin(application))
    internal val updates = AppUpdates(application, api.origin, viewModelScope)
    // A closed cache stays closed, so a new binding gets fresh instances.
    internal var previewCache = newPreviewCache()
        private set
    internal var attachmentFileCache = newAttachmentFileCache()
        private set

    internal val accounts: AccountController = AccountController(
        store,
        viewModelScope,
        { binding },
        { next, fresh -> replaceBinding(next, fresh) },
        { hasActiveUploads || workspaceBusy },
        api,
        { suspendWorkspaceConnection() },
    )

    var binding by mutableStateOf<Binding?>(null)
        internal set
    var online by mutableStateOf<Boolean?>(null)
        internal set
    var snapshot by mutableStateOf(Snapshot.empty)
        internal set
    var session by mutableStateOf<Session?>(null)
        internal set
    var selected by mutableStateOf<SessionRef?>(null)
        private set
    var conversationSelection by mutableStateOf<ConversationSelection?>(null)
        private set
    var newConversationDraft by mutableStateOf<NewConversationDraft?>(null)
        internal set
    var managedProjects by mutableStateOf<List<Project>?>(null)
        private set
    var projectFilter by mutableStateOf<String?>(null)
        private set
    var workspaceMacId by mutableStateOf<String?>(null)
        private set
    // Written through setWorking; the JVM name keeps its setter apart from that function.
    @set:JvmName("assignWorking")
    var working by mutableStateOf(false)
        private set
    var starting by mutableStateOf(true)
        private set
    var applicationReady by mutableStateOf(false)
        private set
    var keychainBlocked by mutableStateOf(false)
        private set
    var lockPending by mutableStateOf(false)
        private set
    var lockVersion by mutableIntStateOf(0)
        private set
    var localSessionRevoked by mutableStateOf(false)
        private set
    // Written through setActionError; the JVM name keeps its setter apart from that function.
    @set:JvmName("assignActionError")
    var actionError by mutableStateOf<String?>(null)
        private set
    var archiveActionError by mutableStateOf<String?>(null)
        private set
    var archiveUndo by mutableStateOf<SessionRef?>(null)
        private set
    var archivingSession by mutableStateOf<SessionRef?>(null)
        private set
    var archiveMutationRevision by mutableIntStateOf(0)
        private set
    var settingsInfo by mutableStateOf<HostSettings?>(null)
        private set
    var settingsReadAt by mutableStateOf<Long?>(null)
        private set
    var settingsRefreshing by mutableStateOf(false)
        private set
    var settingsError by mutableStateOf<String?>(null)
        private set
    var completedProjectAddition by mutableStateOf<String?>(null)
        private set
    var dialogueNavigationVersion by mutableIntStateOf(0)
        private set
    var membershipPromptAccount by mutableStateOf<String?>(null)
        internal set
    var attachmentFileAction by mutableStateOf<AttachmentFileAction?>(null)
        private set
    var approvalModeChange by mutableStateOf<ApprovalMode?>(null)
        private set
    internal var planReviewSubmission by mutableStateOf<Pair<SessionRef, String>?>(null)
    internal var pendingArchive by mutableStateOf<ArchiveChange?>(null)
    // Marks whether the selected session's details reflect the last write.
    internal var sessionDetailsCurrent by mutableStateOf(false)

    val archiveBusy: Boolean get() = archivingSession != null || pendingArchive != null

    /** Messages the phone is sending, per session. */
    internal val outbox = mutableStateMapOf<SessionRef, OutgoingMessages>()
    internal val attachmentDrafts = mutableStateMapOf<SessionRef, AttachmentDraft>()
    internal val attachmentUploads = mutableStateMapOf<String, PendingAttachmentUpload>()
    internal val stoppingTurns = mutableStateMapOf<SessionRef, StopProgress>()
    private val workModes = mutableStateMapOf<SessionRef, ConversationMode>()
    // Each draft holds its own Compose state, so the map itself is a plain one.
    private val conversationDrafts = mutableMapOf<SessionRef, ConversationDraft>()
    private val sessionDetails = mutableStateMapOf<SessionRef, Session>()
    private val firstMessages = mutableStateMapOf<String, FirstMessageSubmission>()
    val planReviews = mutableStateMapOf<SessionRef, PlanReviewPresentation>()
    private val resumeChecks = mutableStateListOf<String>()
    // The send in flight per session, which a stop request waits for.
    private val sendReceipts = mutableMapOf<SessionRef, SendReceipt>()

    /** Attachments of a message or a first message still being uploaded block a computer switch. */
    val hasActiveUploads: Boolean
        get() = outbox.values.any { messages -> messages.messages.any { it.uploading && it.id in attachmentUploads } } ||
            newConversationDraft?.outgoing?.uploading == true

    /** A running action, a first message on its way or a stop in progress keeps the workspace busy. */
    val workspaceBusy: Boolean
        get() = working || stoppingTurns.isNotEmpty() || archiveBusy ||
            newConversationDraft?.outgoing?.status in setOf(DeliveryStatus.SENDING, DeliveryStatus.RESUMING)

    /** Set by MainActivity from a notification tap; consumed once the app may be used. */
    var notificationTarget by mutableStateOf<SessionNotification?>(null)
    /** A link the app was opened with, consumed once the app may be used. */
    var pendingDeepLink by mutableStateOf<Uri?>(null)

    internal var actionJob: Job? = null
    internal var refreshRequested = false
    internal val refreshGate = Mutex()
    internal var writeVersion = 0L
    internal var conversationVisit = 0L
    private var refreshJob: Job? = null
    private var settingsJob: Job? = null
    private var suspendedWorkspace: Pair<String, WorkspaceDrafts>? = null

    init {
        keychainBlocked = runCatching { KeyStore.getInstance("AndroidKeyStore").load(null) }.isFailure
        viewModelScope.launch {
            val (stored, projects) = withContext(Dispatchers.IO) {
                loadBindingAndProjects(getApplication(), this@AppController)
            }
            // A binding the accounts already chose while loading wins over the stored one.
            if (binding == null && stored != null) {
                binding = stored
                managedProjects = projects
                workspaceMacId = stored.accountConnection?.macId
            }
            starting = false
            applicationReady = true
        }
    }

    private fun newPreviewCache() =
        AttachmentPreviewCache(File(getApplication<Application>().cacheDir, "attachment-previews"))

    private fun newAttachmentFileCache() =
        AttachmentFileCache(File(getApplication<Application>().cacheDir, "attachment-files"))

    /** A relay client for this connection whose membership rejections raise the prompt. */
    internal fun relayClient(connection: Binding) = RelayClient(connection) { relayClient(connection, this) }

    // ---- account, lock and launch targets ----

    /**
     * Follows the signed-in account: a prompt raised for another account goes, and a signed-in
     * account settles a revoked local session. The binding itself comes from the accounts.
     */
    fun syncAccount(accountId: String?) {
        if (membershipPromptAccount != accountId) membershipPromptAccount = null
        if (accountId != null) localSessionRevoked = false
    }

    fun syncPendingDeepLink() {
        val link = pendingDeepLink ?: return
        pendingDeepLink = null
        // A session link carries pairing, agent and session id, like the notification's data.
        val parts = link.pathSegments
        if (link.scheme == "alvefen" && link.host == "session" && parts.size == 3) {
            notificationTarget = SessionNotification(SessionRef(parts[1], parts[2]), parts[0])
        }
    }

    /** Drops a notification target that was issued for another pairing. */
    fun checkNotificationLaunch() {
        val target = notificationTarget ?: return
        val current = binding ?: return
        if (!target.belongsTo(current)) notificationTarget = null
    }

    /** Opens the notified session once the snapshot lists it. */
    fun syncNotificationTarget() {
        val target = notificationTarget ?: return
        val current = binding ?: return
        if (!target.belongsTo(current)) {
            notificationTarget = null
            return
        }
        if (online != true) return
        val ref = target.target(current, snapshot)
        notificationTarget = null
        if (ref != null) {
            open(ref)
        } else {
            setActionError("该会话已不在当前电脑上。")
        }
    }

    /** While the app is locked nothing past the lock may run: relay work and monitoring stop. */
    fun stopForLocked() {
        lockVersion++
        lockPending = true
        refreshJob?.cancel()
        refreshJob = null
        settingsJob?.cancel()
        actionJob?.cancel()
        actionJob = null
        working = false
        // Stopped uploads wait, and start again with the first refresh after the lock.
        attachmentUploads.values.forEach {
            it.job?.cancel()
            it.retryAt = 0L
        }
        outbox.keys.toList().forEach { outbox[it] = outgoing(it).afterConnectionLoss() }
        firstMessages.values.forEach { it.job?.cancel() }
        MonitoringService.stop(getApplication())
    }

    /** Ends a lock confirmed while starting signed out: the revoked local session is settled. */
    fun confirmLocked() {
        lockPending = false
        localSessionRevoked = false
    }

    fun dismissMembershipPrompt() {
        membershipPromptAccount = null
    }

    /** Shows the update notice that was held back while the app could not be used. */
    fun openDeferredUpdateNotification() {
        updates.available?.let { updates.markAnnounced(it.code) }
    }

    // ---- binding ----

    /** Takes the binding the accounts chose (or none) and resets the workspace for it. */
    suspend fun replaceBinding(next: Binding?, fresh: Snapshot?) {
        val current = binding
        val same = current != null && next != null && current.pairingId == next.pairingId
        // Work in flight compares the binding by identity, so an unchanged connection keeps its object.
        if (same && current.sameConnection(next)) {
            fresh?.let {
                snapshot = it
                online = true
            }
            return
        }
        if (!same) {
            stopWorkspace()
            val restore = suspendedWorkspace?.takeIf { it.first == next?.accountConnection?.macId }?.second
            suspendedWorkspace = null
            if (restore == null) clearWorkspace()
            val projects = withContext(Dispatchers.IO) {
                if (next == null) clearBinding(this@AppController)
                loadManagedProjects(restore != null, this@AppController, next)
            }
            if (restore == null) {
                previewCache = newPreviewCache()
                attachmentFileCache = newAttachmentFileCache()
            } else {
                restoreWorkspace(restore)
            }
            managedProjects = projects
        }
        binding = next
        workspaceMacId = next?.accountConnection?.macId
        if (fresh != null) {
            snapshot = fresh
            online = true
        } else if (!same) {
            snapshot = Snapshot.empty
            online = null
        }
        if (next != null) refreshNow()
    }

    private fun Binding.sameConnection(other: Binding): Boolean =
        device == other.device && token == other.token && key.contentEquals(other.key) &&
            accountConnection?.sessionToken == other.accountConnection?.sessionToken &&
            accountConnection?.id == other.accountConnection?.id

    /** Parks the workspace while its connection is recovered; the same computer gets it back. */
    suspend fun suspendWorkspaceConnection() {
        val macId = binding?.accountConnection?.macId ?: return
        stopWorkspace()
        // What was in flight has an unknown outcome; uploads go on once a binding is back.
        attachmentUploads.values.forEach { it.waitingForBinding = true }
        outbox.keys.toList().forEach { outbox[it] = outgoing(it).afterConnectionLoss() }
        suspendedWorkspace = macId to WorkspaceDrafts(
            outbox.toMap(), workModes.toMap(), conversationDrafts.toMap(), attachmentDrafts.toMap(),
            attachmentUploads.toMap(), firstMessages.toMap(), sessionDetails.toMap(), newConversationDraft,
            settingsInfo, settingsReadAt,
        )
        binding = null
        online = false
    }

    /** Puts a parked workspace back; its files are the same ones, so nothing is deleted here. */
    private fun restoreWorkspace(drafts: WorkspaceDrafts) {
        outbox.clear()
        outbox.putAll(drafts.outbox)
        workModes.clear()
        workModes.putAll(drafts.modes)
        conversationDrafts.clear()
        conversationDrafts.putAll(drafts.drafts)
        attachmentDrafts.clear()
        attachmentDrafts.putAll(drafts.attachmentDrafts)
        attachmentUploads.clear()
        attachmentUploads.putAll(drafts.uploads)
        firstMessages.clear()
        firstMessages.putAll(drafts.firstMessages)
        sessionDetails.clear()
        sessionDetails.putAll(drafts.sessionDetails)
        newConversationDraft = drafts.newDraft
        settingsInfo = drafts.settings
        settingsReadAt = drafts.settingsAt
    }

    private fun stopWorkspace() {
        refreshJob?.cancel()
        refreshJob = null
        settingsJob?.cancel()
        actionJob?.cancel()
        actionJob = null
        working = false
        refreshRequested = false
    }

    private fun clearWorkspace() {
        attachmentUploads.values.forEach {
            it.job?.cancel()
            removeTemporaryFiles(it.files)
        }
        firstMessages.values.forEach { it.job?.cancel() }
        attachmentDrafts.values.forEach { removeTemporaryFiles(it.files) }
        newConversationDraft?.let { removeTemporaryFiles(it.attachments.files) }
        outbox.clear()
        attachmentDrafts.clear()
        attachmentUploads.clear()
        stoppingTurns.clear()
        workModes.clear()
        conversationDrafts.clear()
        sessionDetails.clear()
        firstMessages.clear()
        planReviews.clear()
        newConversationDraft = null
        selected = null
        conversationSelection = null
        session = null
        projectFilter = null
        settingsInfo = null
        settingsReadAt = null
        settingsError = null
        actionError = null
        archiveActionError = null
        archiveUndo = null
        archivingSession = null
        pendingArchive = null
        attachmentFileAction = null
    }

    // ---- refresh ----

    fun refresh() {
        if (refreshJob?.isActive == true) return
        refreshNow()
    }

    /** Asks for a refresh and runs the pending ones one at a time under the gate. */
    fun refreshNow() {
        val current = binding ?: return
        refreshRequested = true
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch { refreshNow(current, this@AppController) }
    }

    /** Reads the snapshot and the selected session; a reply for a replaced binding is dropped. */
    internal suspend fun refreshLocked(current: Binding) {
        val client = relayClient(current)
        val version = writeVersion
        try {
            val fresh = Snapshot.from(client.call("snapshot"))
            val ref = selected
            val details = ref?.let { readSession(client, it, fresh) }
            if (current !== binding) return
            snapshot = fresh
            online = true
            localSessionRevoked = false
            if (details != null && selected == details.ref && version == writeVersion) applySession(details)
            resumeUploads(current)
            checkFirstMessages(current, client)
            syncNotificationTarget()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (current !== binding) return
            online = false
            if (error is RelayUnavailable && error.status in setOf(401, 403, 404, 410)) {
                // A link refused for this phone may mean the phone was removed from the account.
                if (current.accountConnection != null && error.status != 404) localSessionRevoked = true
                accounts.noteTransportLost(current)
            }
        }
    }

    private suspend fun readSession(client: RelayClient, ref: SessionRef, fresh: Snapshot): Session {
        val params = ref.params()
        val polled = outgoing(ref).pollIdsFor(binding?.room.orEmpty())
        if (polled.isNotEmpty()) params.put("queueReceiptIds", JSONArray(polled))
        val details = client.readConversation(ref, params)
        val agent = fresh.agents.firstOrNull { it.id == ref.agent }
        return agent?.let { details.withCapabilities(it.capabilities) } ?: details
    }

    private fun applySession(details: Session) {
        val ref = details.ref
        session = details
        sessionDetails[ref] = details
        sessionDetailsCurrent = true
        snapshot = snapshot.withSessionStatus(details)
        conversationSelection = conversationSelection?.takeIf { it.ref == ref }?.withTargetDetails(details)
            ?: conversationSelection
        outbox[ref] = outgoing(ref).observe(details, outgoing(ref).pollIdsFor(binding?.room.orEmpty()), binding?.room)
        planReviews[ref] = (planReviews[ref] ?: PlanReviewPresentation()).observe(details.approvals)
        if (stoppingTurns[ref] == StopProgress.REFRESHING) stoppingTurns.remove(ref)
    }

    /** Follows the open session's activity and refreshes whenever it changes. */
    suspend fun watchConversationActivity(ref: SessionRef) {
        while (true) {
            val current = binding ?: return
            val cursor = session?.takeIf { it.ref == ref }?.activityCursor
            if (cursor == null || online != true) {
                delay(1_000)
                continue
            }
            try {
                val update = relayClient(current).watchActivity(ref, cursor)
                if (update.changed && current === binding && selected == ref) refreshNow()
                if (!update.changed) delay(250)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                delay(3_000)
            }
        }
    }

    fun refreshSettings() {
        val current = binding ?: return
        if (settingsJob?.isActive == true) return
        settingsRefreshing = true
        settingsError = null
        settingsJob = viewModelScope.launch {
            try {
                val result = relayClient(current).call("hostSettings")
                if (current !== binding) return@launch
                settingsInfo = HostSettings(
                    result.nonBlank("hostName"),
                    result.optJSONObject("accounts")?.let { accounts ->
                        accounts.keys().asSequence().associateWith { key ->
                            val item = accounts.getJSONObject(key)
                            AgentAccount(
                                AccountState.entries.firstOrNull { it.name.equals(item.optString("state"), true) }
                                    ?: AccountState.UNAVAILABLE,
                                item.nonBlank("email"),
                                item.nonBlank("plan"),
                                item.optBoolean("stale"),
                            )
                        }
                    }.orEmpty(),
                )
                settingsReadAt = System.currentTimeMillis()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (current === binding) settingsError = describe(error)
            } finally {
                if (current === binding) settingsRefreshing = false
            }
        }
    }

    // ---- errors and work state ----

    fun describe(error: Throwable): String = when (error) {
        is RelayRejected, is RelayUnavailable, is AttachmentReadError -> error.message.orEmpty()
        is java.net.SocketTimeoutException -> "连接电脑超时，请稍后重试。"
        is java.io.IOException -> "无法连接中转服务，请检查网络。"
        else -> error.message?.takeIf { it.any { char -> char.code > 127 } } ?: "操作失败，请重试。"
    }.ifBlank { "操作失败，请重试。" }

    fun setActionError(message: String) {
        actionError = message
    }

    fun clearActionError() {
        actionError = null
    }

    fun dismissError() = clearActionError()

    fun setWorking(value: Boolean) {
        working = value
    }

    /** Tries again after a failure shown on the sign-in screen: the accounts and the workspace. */
    fun retry() {
        clearActionError()
        viewModelScope.launch { if (accounts.account == null) accounts.restore() else accounts.refresh() }
        refreshNow()
    }

    /** Runs one user action at a time; failures become the action error. */
    private fun runAction(mutation: Boolean = false, checkTarget: String = "会话", block: suspend (Binding) -> Unit) {
        val current = binding ?: return
        if (working) return
        working = true
        actionError = null
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            RunActionCoroutine({ block(current) }, current, this@AppController, mutation, checkTarget)(this)
        }
        actionJob = job
        job.start()
    }

    // ---- dashboard and conversation ----

    fun selectProjectFilter(projectId: String?) {
        projectFilter = projectId
    }

    fun knownModels(agent: Agent): List<Model> =
        session?.takeIf { it.ref.agent == agent.id }?.models?.takeIf { it.isNotEmpty() } ?: agent.models

    /** Opens a session (null closes it); every visit gets a new number. */
    fun open(ref: SessionRef?) {
        if (ref == selected) return
        selected?.let { previous -> outbox[previous]?.let { outbox[previous] = it.onLeave() } }
        conversationVisit++
        selected = ref
        conversationSelection = ref?.let(::ConversationSelection)
        session = ref?.let(sessionDetails::get)
        sessionDetailsCurrent = false
        approvalModeChange = null
        if (ref != null) {
            // Opening a conversation leaves any settings visit behind.
            dialogueNavigationVersion++
            refreshNow()
        }
    }

    fun outgoing(ref: SessionRef): OutgoingMessages = outbox[ref] ?: OutgoingMessages()

    internal fun putOutgoing(ref: SessionRef, message: OutgoingMessage) {
        outbox[ref] = outgoing(ref).put(message)
    }

    fun conversationDraft(ref: SessionRef): ConversationDraft = conversationDrafts.getOrPut(ref) { ConversationDraft() }

    fun attachmentDraft(ref: SessionRef): AttachmentDraft = attachmentDrafts[ref] ?: AttachmentDraft()

    fun selectedWorkMode(ref: SessionRef): ConversationMode? = workModes[ref]

    fun selectWorkMode(ref: SessionRef, mode: ConversationMode) {
        val current = session?.takeIf { it.ref == ref }
        if (current == null || current.canSelectWorkMode(mode)) workModes[ref] = mode
    }

    fun clearWorkMode(ref: SessionRef) {
        workModes.remove(ref)
    }

    /** An approved plan review hands the mode back to the computer. */
    internal fun clearApprovedWorkMode(ref: SessionRef) {
        if (workModes[ref] == ConversationMode.PLAN) workModes.remove(ref)
    }

    /**
     * Sends the composer's text and attachments. The message shows at once; onAccepted gets its
     * id so the composer can clear.
     */
    fun send(ref: SessionRef, text: String, choice: ModelChoice, mode: ConversationMode?, sourceId: String?, onAccepted: (String) -> Unit) {
        val current = binding ?: return
        val known = session?.takeIf { it.ref == ref } ?: return
        val draft = attachmentDraft(ref)
        if (text.isBlank() && draft.files.isEmpty() || draft.preparing) return
        // The restored message this text came from is replaced by the new one.
        sourceId?.let { id ->
            outgoing(ref).messages.firstOrNull { it.id == id }?.let(::releaseSubmittedAttachments)
            outbox[ref] = outgoing(ref).remove(id)
        }
        val message = OutgoingMessage(
            id = UUID.randomUUID().toString(),
            requestId = UUID.randomUUID().toString(),
            text = text,
            timestampMs = System.currentTimeMillis(),
            choice = choice,
            priorUserKeys = known.userMessageKeys(),
            status = if (draft.files.isEmpty()) DeliveryStatus.SENDING else DeliveryStatus.UPLOADING,
            attachments = draft.files.map { it.info },
            thumbnails = draft.files.mapNotNull { file -> file.thumbnail?.let { file.info.id to it } }.toMap(),
            mode = mode,
            resumeOnSend = known.resumesOnSend,
            tracksQueuedMode = known.supportsQueuedMode && mode != null,
            modeSend = known.supportsModeSend && mode != null,
            submissionRoom = current.room,
            composerVisit = conversationVisit,
        )
        putOutgoing(ref, message)
        attachmentDrafts.remove(ref)
        onAccepted(message.id)
        if (draft.files.isEmpty()) {
            submit(ref, message, null)
        } else {
            val upload = PendingAttachmentUpload(ref, message.id, UUID.randomUUID().toString(), current, draft.files)
            attachmentUploads[upload.id] = upload
            startUpload(upload, message)
        }
    }

    private fun startUpload(upload: PendingAttachmentUpload, message: OutgoingMessage) {
        val cache = previewCache
        val fileCache = attachmentFileCache
        upload.job = viewModelScope.launch {
            attachmentUploadWork(upload.binding, this@AppController, upload, upload.ref, cache, fileCache, message)
        }
    }

    /** Starts again the uploads whose retry time has come or that waited for a new binding. */
    private fun resumeUploads(current: Binding) {
        attachmentUploads.values.filter { upload ->
            upload.job == null && (
                SystemClock.elapsedRealtime() >= upload.retryAt ||
                    upload.waitingForBinding && upload.binding !== current
                )
        }.forEach { upload ->
            val message = currentAttachmentMessage(upload.ref, upload)
                ?.takeIf { it.status == DeliveryStatus.UPLOAD_WAITING } ?: return@forEach
            upload.binding = current
            upload.waitingForBinding = false
            startUpload(upload, message)
        }
    }

    /** The message of an upload as the outbox holds it now, if it is still there. */
    internal fun currentAttachmentMessage(ref: SessionRef, upload: PendingAttachmentUpload): OutgoingMessage? =
        outgoing(ref).messages.firstOrNull { it.id == upload.id }

    /** Sends a message whose attachments, if any, are on the computer under the upload's id. */
    internal fun submit(ref: SessionRef, message: OutgoingMessage, upload: PendingAttachmentUpload?) {
        val current = binding ?: return
        val known = session?.takeIf { it.ref == ref } ?: sessionDetails[ref]
        val capabilities = known?.capabilities ?: snapshot.agents.firstOrNull { it.id == ref.agent }?.capabilities
            ?: AgentCapabilities.legacy(ref.agent)
        val visit = conversationVisit
        val sending = message.copy(status = if (message.resumeOnSend) DeliveryStatus.RESUMING else DeliveryStatus.SENDING)
        putOutgoing(ref, sending)
        val params = sending.sendParams(ref, known?.controls, capabilities, upload?.uploadId)
        val receipt = SendReceipt(sending.requestId)
        sendReceipts[ref] = receipt
        writeVersion++
        viewModelScope.launch {
            val client = relayClient(current)
            try {
                if (sending.expectsSendReceipt) {
                    client.resolveResumeSend(ref, sending, params, update = ResumeCheckUpdate(this@AppController, current, ref, sending, visit))
                } else {
                    val response = client.call("send", params, sending.requestId)
                    if (current !== binding) return@launch
                    val queueId = response.queuedMessageId()
                    val latest = outgoing(ref).messages.firstOrNull { it.id == sending.id } ?: sending
                    putOutgoing(
                        ref,
                        if (queueId != null) {
                            latest.copy(status = DeliveryStatus.QUEUED, queueId = queueId, queueAdmitted = true,
                                canEditQueue = capabilities.editQueue, canCancelQueue = capabilities.cancelQueue)
                        } else {
                            latest.copy(status = DeliveryStatus.SENT, awaitingSnapshot = true,
                                turnId = response.opt("turnId") as? String)
                        },
                    )
                }
                // A queued message keeps its local files, so restoring it into the draft needs no download.
                if (upload != null && outgoing(ref).messages.none { it.id == sending.id && it.status == DeliveryStatus.QUEUED }) {
                    releaseUpload(upload)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (current !== binding) return@launch
                val latest = outgoing(ref).messages.firstOrNull { it.id == sending.id } ?: sending
                val definite = error is RelayRejected && !error.deliveryUnknown
                putOutgoing(
                    ref,
                    latest.copy(
                        status = if (definite) DeliveryStatus.FAILED else DeliveryStatus.UNCONFIRMED,
                        error = (error as? RelayRejected)?.modelSettingsMessage ?: describe(error),
                    ),
                )
            } finally {
                receipt.done.complete(Unit)
                if (sendReceipts[ref] === receipt) sendReceipts.remove(ref)
                if (current === binding) {
                    writeVersion++
                    refreshNow()
                }
            }
        }
    }

    /** Applies a resume receipt only while the binding, visit and message are unchanged. */
    internal fun startResumeCheckUpdate(
        connection: Binding,
        ref: SessionRef,
        message: OutgoingMessage,
        visit: Long,
        update: OutgoingMessage,
    ): Boolean {
        if (binding !== connection) return false
        val current = outgoing(ref).messages.firstOrNull { it.id == message.id && it.requestId == message.requestId }
        if (current == null && visit != conversationVisit) return false
        outbox[ref] = outgoing(ref).applySendResult(update)
        return true
    }

    private fun releaseUpload(upload: PendingAttachmentUpload) {
        if (attachmentUploads[upload.id] === upload) attachmentUploads.remove(upload.id)
        removeTemporaryFiles(upload.files)
    }

    /** Lets go of the local files of a message whose attachments the computer will not need. */
    internal fun releaseSubmittedAttachments(message: OutgoingMessage) {
        attachmentUploads[message.id]?.let { upload ->
            upload.job?.cancel()
            releaseUpload(upload)
        }
    }

    /** Sends a failed message again: its upload first when that is what failed. */
    fun retrySend(ref: SessionRef, id: String) {
        val message = outgoing(ref).messages.firstOrNull { it.id == id } ?: return
        val upload = attachmentUploads[id]
        if (upload != null && message.uploading || message.status == DeliveryStatus.UPLOAD_FAILED) {
            upload ?: return
            upload.failures = 0
            upload.retryAt = 0L
            upload.binding = binding ?: return
            putOutgoing(ref, message.copy(status = DeliveryStatus.UPLOADING, error = null))
            startUpload(upload, message)
        } else {
            submit(ref, message.copy(requestId = UUID.randomUUID().toString(), error = null), upload)
        }
    }

    private fun discardOutgoing(ref: SessionRef, id: String) {
        attachmentUploads[id]?.let { upload ->
            val job = upload.job
            job?.cancel()
            attachmentUploads.remove(id)
            val cache = previewCache
            val fileCache = attachmentFileCache
            viewModelScope.launch {
                cancelAttachmentUpload(job, upload.files.filter { it.info.isImage }, upload, cache, ref, fileCache, ::relayClient)
                removeTemporaryFiles(upload.files)
            }
        }
        outbox[ref] = outgoing(ref).remove(id)
    }

    fun editOutgoing(ref: SessionRef, id: String, text: String) {
        val message = outgoing(ref).messages.firstOrNull { it.id == id } ?: return
        val queueId = message.queueId ?: return
        runAction(mutation = true) { current ->
            putOutgoing(ref, message.copy(status = DeliveryStatus.UPDATING))
            EditOutgoing(ref, queueId, text, message, this).execute(relayClient(current))
        }
    }

    fun withdrawQueued(ref: SessionRef, id: String) {
        val message = outgoing(ref).messages.firstOrNull { it.id == id } ?: return
        val queueId = message.queueId ?: return
        val visit = conversationVisit
        runAction(mutation = true) { current ->
            try {
                withdrawCancelQueued(relayClient(current), ref, queueId, current, visit, message)
            } finally {
                writeVersion++
                refreshNow()
            }
        }
    }

    /** Puts a queued message back into the composer, with its attachments. */
    fun restoreDraft(ref: SessionRef, message: OutgoingMessage, onReady: () -> Unit) {
        val current = binding ?: return
        val old = attachmentDraft(ref)
        if (message.attachments.isEmpty()) {
            onReady()
            return
        }
        val preparing = AttachmentDraft(old.files, preparing = true, restoring = true)
        attachmentDrafts[ref] = preparing
        val local = attachmentUploads[message.id]?.files
        viewModelScope.launch {
            RestoreDraftAction(local, this@AppController, current, ref, message, preparing, old, onReady)()
        }
    }

    fun sendQueuedNow(ref: SessionRef, id: String, onSent: () -> Unit) {
        val message = outgoing(ref).messages.firstOrNull { it.id == id } ?: return
        val queueId = message.queueId ?: return
        val visit = conversationVisit
        val targetTurn = session?.takeIf { it.ref == ref }?.interruptibleTurnId
        runAction(mutation = true) { current ->
            try {
                SendQueuedNowAction(ref, queueId, targetTurn, this, message, current, visit, id)(relayClient(current))
                onSent()
            } finally {
                writeVersion++
                refreshNow()
            }
        }
    }

    internal fun sendQueuedNowCurrentVisit(connection: Binding, ref: SessionRef, visit: Long): Boolean =
        binding === connection && selected == ref && visit == conversationVisit

    fun checkingResume(requestId: String): Boolean = requestId in resumeChecks

    /** Asks the computer again whether a resume send whose outcome is unknown arrived. */
    fun checkResume(ref: SessionRef, id: String) {
        val current = binding ?: return
        val message = outgoing(ref).messages.firstOrNull { it.id == id } ?: return
        if (message.requestId in resumeChecks) return
        resumeChecks += message.requestId
        val visit = conversationVisit
        viewModelScope.launch {
            try {
                relayClient(current).resolveResumeSend(
                    ref, message, null, update = ResumeCheckUpdate(this@AppController, current, ref, message, visit),
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (current === binding && selected == ref) setActionError(describe(error))
            } finally {
                resumeChecks -= message.requestId
                if (current === binding) refreshNow()
            }
        }
    }

    /** Stops the running reply, after any send still in flight. */
    fun stopReply(ref: SessionRef) {
        val current = binding ?: return
        val known = session?.takeIf { it.ref == ref } ?: return
        if (stoppingTurns[ref] != null) return
        stoppingTurns[ref] = StopProgress.REQUESTING
        val prior = outgoing(ref).messages
        val visit = conversationVisit
        val receipt = sendReceipts[ref]
        viewModelScope.launch {
            runStopRequest(receipt, current, ref, known, known.capabilities, visit, prior)
        }
    }

    fun decide(ref: SessionRef, approvalId: String, allow: Boolean, answers: Map<String, List<String>> = emptyMap()) {
        decideApproval(ref, approvalId, allow, answers, null)
    }

    fun decidePlanReview(ref: SessionRef, approvalId: String, allow: Boolean, reason: String? = null) {
        decideApproval(ref, approvalId, allow, emptyMap(), reason)
    }

    private fun decideApproval(ref: SessionRef, approvalId: String, allow: Boolean, answers: Map<String, List<String>>, feedback: String?) {
        val approval = session?.takeIf { it.ref == ref }?.approvals?.firstOrNull { it.id == approvalId } ?: return
        val params = ref.decisionParams(approval, allow, answers, feedback) ?: return
        runAction(mutation = true) { current ->
            try {
                Decide(ref, approvalId, params, current, allow, approval.supportsPlanReview, this)
                    .execute(relayClient(current))
            } finally {
                writeVersion++
                refreshNow()
            }
        }
    }

    fun dismissPlanReview(ref: SessionRef, approvalId: String) {
        val presentation = planReviews[ref] ?: return
        if (presentation.openId == approvalId) planReviews[ref] = presentation.dismiss()
    }

    fun setApprovalMode(ref: SessionRef, mode: ApprovalMode) {
        val visit = conversationVisit
        runAction(mutation = true) { current ->
            setApprovalModeChange(mode)
            setApprovalModeCall(ref, mode, current, visit, relayClient(current))
        }
    }

    internal fun setApprovalModeChange(mode: ApprovalMode?) {
        approvalModeChange = mode
    }

    // ---- attachments ----

    fun addConversationAttachments(ref: SessionRef, uris: List<Uri>) {
        val current = binding ?: return
        val draft = attachmentDraft(ref)
        if (uris.isEmpty() || draft.preparing) return
        attachmentDrafts[ref] = draft.copy(preparing = true, error = null)
        viewModelScope.launch { addAttachments(draft, this@AppController, current, ref, uris) }
    }

    fun removeConversationAttachment(ref: SessionRef, id: String) {
        val draft = attachmentDrafts[ref] ?: return
        val removed = draft.files.filter { it.info.id == id }
        attachmentDrafts[ref] = draft.copy(files = draft.files - removed.toSet())
        removeTemporaryFiles(removed)
    }

    /** Applies an attachment change while the binding is unchanged; false when it was dropped. */
    internal fun updateAttachmentDraft(expectedBinding: Binding, ref: SessionRef, change: (AttachmentDraft) -> AttachmentDraft): Boolean {
        if (binding !== expectedBinding) return false
        attachmentDrafts[ref] = change(attachmentDraft(ref)).copy(preparing = false)
        return true
    }

    internal fun removeTemporaryFiles(files: List<DraftAttachment>) = com.alvefen.mobile.removeTemporaryFiles(files)

    fun cancelAttachmentSend(ref: SessionRef, id: String) = discardOutgoing(ref, id)

    fun retryAttachmentSend(ref: SessionRef, id: String) = retrySend(ref, id)

    /** The preview bytes of an image: the local draft file, the cache, or the computer. */
    suspend fun attachmentPreviewBytes(ref: SessionRef, attachment: AttachmentInfo): ByteArray {
        val current = binding ?: throw AttachmentReadError("电脑未连接。")
        val cache = previewCache
        val local = attachmentUploads.values.flatMap { it.files }.firstOrNull { it.info.id == attachment.id }
        withContext(Dispatchers.IO) {
            local?.file?.takeIf(File::isFile) ?: cache.find(current, ref, attachment.id)
        }?.let { return withContext(Dispatchers.IO) { it.readBytes() } }
        val uploadId = attachment.previewUploadId ?: throw AttachmentReadError("电脑未提供预览。")
        val bytes = relayClient(current).attachmentPreviewBytes(ref, uploadId, attachment.id)
        withContext(Dispatchers.IO) { cache.store(current, ref, attachment.id, bytes) }
        return bytes
    }

    /** Fetches a file attachment into the cache, then opens it or offers what to do with it. */
    fun openAttachmentFile(ref: SessionRef, attachment: AttachmentInfo, openWhenReady: Boolean) {
        val current = binding ?: return
        val action = AttachmentFileAction(attachment, openWhenReady)
        attachmentFileAction = action
        val cache = attachmentFileCache
        val local = attachmentUploads.values.flatMap { it.files }.firstOrNull { it.info.id == attachment.id }
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    cache.find(current, ref, attachment)
                        ?: storeAttachmentFile(cache, current, ref, attachment, local, attachment.downloadUploadId, ::relayClient)
                }
                if (attachmentFileAction === action) attachmentFileAction = action.copy(file = file)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (attachmentFileAction === action) {
                    attachmentFileAction = null
                    setActionError(describe(error))
                }
            }
        }
    }

    private var exportSource: File? = null

    fun beginAttachmentExport(file: File) {
        exportSource = file
    }

    /** Copies the exported file to the document the user picked; null means nothing was picked. */
    fun finishAttachmentExport(uri: Uri?) {
        val source = exportSource ?: return
        exportSource = null
        if (uri == null) return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    source.inputStream().use { input ->
                        requireNotNull(resolver.openOutputStream(uri, "w")).use { output -> input.copyAttachment(output) }
                    }
                }
                dismissAttachmentFile()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                attachmentFileError("无法保存附件，请重试。")
            }
        }
    }

    fun dismissAttachmentFile() {
        attachmentFileAction = null
    }

    fun attachmentFileError(message: String) {
        attachmentFileAction = null
        setActionError(message)
    }

    internal suspend fun fileDiff(ref: SessionRef, turnId: String, path: String): FileDiffResult {
        val current = binding ?: throw RelayUnavailable("电脑未连接。")
        return FileDiffResult.from(
            relayClient(current).call("fileDiff", ref.params().put("turnId", turnId).put("path", path)),
        )
    }

    suspend fun approvalWriteContent(ref: SessionRef, approvalId: String): ApprovalWriteContent {
        val current = binding ?: throw RelayUnavailable("电脑未连接。")
        return ApprovalWriteContent.from(
            relayClient(current).call(
                "approvalWriteContent",
                ref.params().put("approvalId", approvalId).put("approvalPreviewVersion", APPROVAL_PREVIEW_VERSION),
            ),
        )
    }

    suspend fun taskFrame(ref: SessionRef, turnId: String, frameId: String, size: Long): ByteArray {
        val current = binding ?: throw RelayUnavailable("电脑未连接。")
        val client = relayClient(current)
        return readTaskFramePreview(size) { offset -> client.taskFramePreview(ref, turnId, frameId, offset) }
    }

    /** Asks the computer to capture a refreshable task item again and returns the new item. */
    suspend fun refreshTaskItem(ref: SessionRef, item: TaskViewItem): TaskViewItem {
        val current = binding ?: throw RelayUnavailable("电脑未连接。")
        val result = relayClient(current).call(
            "refreshTaskItem",
            ref.params().put("turnId", item.turnId).put("objectId", item.objectId).put("itemId", item.id),
        )
        return TaskViewItem.from(result.optJSONObject("item") ?: result) ?: throw RelayRejected("电脑未返回新的画面。")
    }

    // ---- new conversation ----

    /** Starts a draft for a project and agent; false when the snapshot does not allow one. */
    fun startNewConversation(projectId: String, agentId: String): Boolean {
        if (!snapshot.canStartDraft(online, newConversationDraft != null, projectId, agentId)) return false
        val agent = snapshot.agents.first { it.id == agentId }
        newConversationDraft = NewConversationDraft(
            UUID.randomUUID().toString(),
            agentId,
            projectId,
            profile = agent.profiles.firstOrNull { it.canCreate }?.id,
        )
        open(null)
        dialogueNavigationVersion++
        return true
    }

    private fun updateNewDraft(change: (NewConversationDraft) -> NewConversationDraft) {
        val draft = newConversationDraft ?: return
        if (draft.outgoing != null) return
        newConversationDraft = change(draft)
    }

    fun chooseNewConversationProject(id: String) = updateNewDraft { it.copy(projectId = id) }

    fun chooseNewConversationAgent(id: String) = updateNewDraft {
        val agent = snapshot.agents.firstOrNull { agent -> agent.id == id }
        it.copy(agentId = id, choice = ModelChoice(null, null), approvalMode = null,
            profile = agent?.profiles?.firstOrNull { profile -> profile.canCreate }?.id)
    }

    fun chooseNewConversationProfile(id: String) = updateNewDraft { it.copy(profile = id) }

    fun chooseNewConversationMode(mode: ConversationMode) = updateNewDraft { it.copy(mode = mode) }

    fun chooseNewConversationModel(choice: ModelChoice) = updateNewDraft { it.copy(choice = choice) }

    fun chooseNewApprovalMode(mode: ApprovalMode) = updateNewDraft { it.copy(approvalMode = mode) }

    fun updateNewConversation(text: String) = updateNewDraft { it.copy(text = text) }

    fun addNewConversationAttachments(uris: List<Uri>) {
        val draft = newConversationDraft ?: return
        val workspace = binding?.let { it.url to it.room } ?: return
        if (uris.isEmpty() || draft.attachments.preparing) return
        newConversationDraft = draft.copy(attachments = draft.attachments.copy(preparing = true, error = null))
        viewModelScope.launch { addNewConversationAttachments(draft, this@AppController, workspace, uris) }
    }

    fun removeNewConversationAttachment(id: String) {
        val draft = newConversationDraft ?: return
        val removed = draft.attachments.files.filter { it.info.id == id }
        updateNewDraft { it.copy(attachments = it.attachments.copy(files = it.attachments.files - removed.toSet())) }
        removeTemporaryFiles(removed)
    }

    /**
     * Applies a change to the draft while the workspace (relay url and room) and the draft are the
     * ones it was made for; false when it was dropped.
     */
    internal fun updateWorkspaceNewDraft(
        expectedWorkspace: Pair<String, String>,
        draftId: String,
        change: (NewConversationDraft) -> NewConversationDraft,
    ): Boolean {
        val draft = newConversationDraft ?: return false
        if (binding?.let { it.url to it.room } != expectedWorkspace || draft.id != draftId) return false
        newConversationDraft = change(draft).let { it.copy(attachments = it.attachments.copy(preparing = false)) }
        return true
    }

    /** Sends the draft's first message, which creates the session on the computer. */
    fun sendNewConversation() {
        val current = binding ?: return
        val draft = newConversationDraft ?: return
        if (working || draft.attachments.preparing) return
        if (draft.outgoing == null && draft.text.isBlank() && draft.attachments.files.isEmpty()) return
        firstMessages[draft.id]?.let { previous ->
            if (previous.job?.isActive == true) return
        }
        val message = draft.outgoing?.copy(status = DeliveryStatus.SENDING, error = null, requestId = UUID.randomUUID().toString())
            ?: OutgoingMessage(
                id = UUID.randomUUID().toString(),
                requestId = UUID.randomUUID().toString(),
                text = draft.text,
                timestampMs = System.currentTimeMillis(),
                choice = draft.choice,
                priorUserKeys = emptySet(),
                status = DeliveryStatus.SENDING,
                attachments = draft.attachments.files.map { it.info },
                thumbnails = draft.attachments.files.mapNotNull { file -> file.thumbnail?.let { file.info.id to it } }.toMap(),
                mode = draft.mode,
                startsConversation = true,
                submissionRoom = current.room,
            )
        val submission = FirstMessageSubmission(
            draft,
            current,
            message,
            if (draft.attachments.files.isEmpty()) null else UUID.randomUUID().toString(),
        )
        firstMessages[draft.id] = submission
        startFirstMessage(submission, true)
    }

    /** Sends again a first message whose delivery is not known, under a new request id. */
    fun resendNewConversation() = sendNewConversation()

    fun retryNewConversation() {
        val pending = newConversationDraft?.let { firstMessages[it.id] } ?: return sendNewConversation()
        if (pending.job?.isActive == true) return
        pending.binding = binding ?: return
        startFirstMessage(pending, true)
    }

    /** Runs a first message: upload its files, send it, then settle the draft. */
    internal fun startFirstMessage(pending: FirstMessageSubmission, upload: Boolean) {
        val connection = pending.binding
        val draft = pending.draft
        val files = draft.attachments.files
        pending.job?.cancel()
        pending.job = viewModelScope.launch {
            val client = relayClient(connection)
            try {
                if (upload && files.isNotEmpty()) {
                    val uploadId = pending.uploadId ?: UUID.randomUUID().toString().also { pending.uploadId = it }
                    showFirstMessage(pending, pending.message.copy(status = DeliveryStatus.UPLOADING))
                    client.uploadAttachments(pending::scope, uploadId, files) { bytes ->
                        firstMessageTransfer(this@AppController, connection, pending, bytes)
                    }
                }
                if (binding !== connection) return@launch
                showFirstMessage(pending, pending.message.copy(status = DeliveryStatus.SENDING))
                val params = pending.scope()
                    .put("text", pending.message.text)
                    .put("mode", draft.mode.wire)
                draft.profile?.let { params.put("profile", it) }
                draft.approvalMode?.let { params.put("approvalMode", it.wire) }
                pending.uploadId?.takeIf { files.isNotEmpty() }?.let { params.put("attachmentUploadId", it) }
                if (snapshot.supportsCreationReceipts) params.put("requestId", pending.message.requestId)
                draft.choice.putIn(params)
                val result = client.call("send", params, pending.message.requestId)
                if (binding !== connection) return@launch
                val id = (result.opt("id") as? String)?.takeIf { it.isNotBlank() }
                if (id != null) finishFirstMessage(pending, id) else {
                    showFirstMessage(pending, pending.message.copy(status = DeliveryStatus.UNCONFIRMED))
                    CheckFirstMessageReceipt(connection, pending, this@AppController).execute()
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (binding !== connection) return@launch
                val definite = error is RelayRejected && !error.deliveryUnknown
                showFirstMessage(
                    pending,
                    pending.message.copy(
                        status = when {
                            definite -> DeliveryStatus.FAILED
                            pending.message.status == DeliveryStatus.UPLOADING -> DeliveryStatus.UPLOAD_FAILED
                            snapshot.supportsCreationReceipts -> DeliveryStatus.UNCONFIRMED
                            else -> DeliveryStatus.FAILED
                        },
                        error = describe(error),
                    ),
                )
            } finally {
                if (pending.job === currentCoroutineContext()[Job]) pending.job = null
            }
        }
    }

    /** Shows the first message on its draft while that draft is still open. */
    internal fun showFirstMessage(pending: FirstMessageSubmission, message: OutgoingMessage) {
        pending.message = message
        val draft = newConversationDraft ?: return
        if (draft.id == pending.draft.id) newConversationDraft = draft.copy(outgoing = message)
    }

    /** The computer created the session: open it and drop the draft. */
    internal fun finishFirstMessage(pending: FirstMessageSubmission, id: String) {
        firstMessages.remove(pending.draft.id)
        val ref = SessionRef(pending.draft.agentId, id)
        putOutgoing(ref, pending.message.copy(status = DeliveryStatus.SENT, awaitingSnapshot = true))
        if (newConversationDraft?.id == pending.draft.id) {
            newConversationDraft = null
            open(ref)
        }
        removeTemporaryFiles(pending.draft.attachments.files)
        refreshNow()
    }

    internal fun cancelFirstMessage(pending: FirstMessageSubmission) {
        firstMessages.remove(pending.draft.id)
        pending.job?.cancel()
    }

    /** Looks for a session that the first message created, for a receipt the room cannot give. */
    internal suspend fun findConfirmedSession(
        connection: Binding,
        client: RelayClient,
        agentId: String,
        projectId: String,
        message: OutgoingMessage,
        sessionId: String?,
    ): SessionRef? {
        val fresh = Snapshot.from(client.call("snapshot"))
        val candidates = fresh.sessions.filter { it.ref.agent == agentId && it.projectId == projectId }
        sessionId?.let { id -> candidates.firstOrNull { it.ref.id == id }?.let { return it.ref } }
        return candidates.map { it.ref }.firstOrNull { ref ->
            val details = client.readConversation(ref, ref.params())
            details.conversationEntries().filterIsInstance<ConversationEntry.User>().any { message.matchesUser(it.message) }
        }
    }

    /** Asks the computer about first messages whose creation is not confirmed yet. */
    private suspend fun checkFirstMessages(connection: Binding, client: RelayClient) {
        firstMessages.values.filter {
            it.job == null && it.message.status == DeliveryStatus.UNCONFIRMED &&
                SystemClock.elapsedRealtime() >= it.retryAt && snapshot.supportsCreationReceipts
        }.forEach { pending ->
            pending.roomChanged = pending.binding.room != connection.room
            CheckFirstMessageReceipt(connection, pending, this).execute()
        }
    }

    // stopRequested is a plain field, so each change also bumps this state for the screen to see.
    private var firstStopVersion by mutableIntStateOf(0)

    fun firstStopRequested(draft: NewConversationDraft): Boolean =
        firstStopVersion >= 0 && firstMessages[draft.id]?.stopRequested == true

    /** Asks to stop a first message that may already be creating a session. */
    fun stopNewConversation() {
        val draft = newConversationDraft ?: return
        val pending = firstMessages[draft.id] ?: return
        pending.stopRequested = true
        firstStopVersion++
        val current = binding ?: return
        viewModelScope.launch {
            pending.job?.join()
            CheckFirstMessageReceipt(current, pending, this@AppController).execute()
        }
    }

    fun stopNewConversationAttachmentUpload() {
        val draft = newConversationDraft ?: return
        val pending = firstMessages[draft.id] ?: return
        val uploadId = pending.uploadId ?: return
        pending.stopRequested = true
        firstStopVersion++
        val job = pending.job
        job?.cancel()
        viewModelScope.launch {
            cancelFirstMessageUpload(job, pending, uploadId, ::relayClient)
            firstMessages.remove(draft.id)
            showFirstMessage(pending, pending.message.copy(status = DeliveryStatus.CANCELLED, error = null))
            pending.stopRequested = false
            firstStopVersion++
        }
    }

    /** Puts a failed first message back into the editor. */
    fun editNewConversation() {
        val draft = newConversationDraft ?: return
        val message = draft.outgoing ?: return
        firstMessages.remove(draft.id)?.job?.cancel()
        newConversationDraft = draft.copy(text = message.text, outgoing = null, unconfirmedSessionId = null)
    }

    /** The user confirmed the computer made no session: the draft goes. */
    fun forgetUnconfirmedNewConversation() = discardNewConversation()

    fun openUnconfirmedConversation() {
        val draft = newConversationDraft ?: return
        val id = draft.unconfirmedSessionId ?: return
        firstMessages[draft.id]?.let { finishFirstMessage(it, id) } ?: run {
            newConversationDraft = null
            open(SessionRef(draft.agentId, id))
        }
    }

    fun discardNewConversation() {
        val draft = newConversationDraft ?: return
        val pending = firstMessages[draft.id]
        // A message still on its way keeps its files until it settles.
        if (pending == null || pending.message.status in setOf(DeliveryStatus.FAILED, DeliveryStatus.CANCELLED, DeliveryStatus.UPLOAD_FAILED)) {
            firstMessages.remove(draft.id)?.job?.cancel()
            removeTemporaryFiles(draft.attachments.files)
        }
        newConversationDraft = null
    }

    // ---- archive ----

    /** Archives or restores a session; an archive offers undo once it is done. */
    fun setArchived(ref: SessionRef, archived: Boolean) {
        val current = binding ?: return
        if (archiveBusy) return
        val provider = ArchiveProvider.entries.firstOrNull { it.agentId == ref.agent } ?: return
        val change = ArchiveChange(provider, ref, archived)
        archiveActionError = null
        setArchiveInProgress(ref)
        viewModelScope.launch { archiveSessionChange(current, archived, ref, provider, change) }
    }

    internal fun setArchiveInProgress(ref: SessionRef?) {
        archivingSession = ref
    }

    internal fun setArchiveActionError(message: String) {
        archiveActionError = message
    }

    fun dismissArchiveError() {
        archiveActionError = null
    }

    fun dismissArchiveUndo(ref: SessionRef) {
        if (archiveUndo == ref) archiveUndo = null
    }

    internal fun finishArchive(change: ArchiveChange) {
        pendingArchive = null
        archiveMutationRevision++
        if (change.archived) {
            snapshot = snapshot.withClaudeArchiveState(change.ref, true)
            archiveUndo = change.ref
            if (selected == change.ref) open(null)
        } else if (archiveUndo == change.ref) {
            archiveUndo = null
        }
    }

    /** Checks with the computer whether an archive whose delivery is unknown took effect. */
    internal suspend fun reconcileArchive(connection: Binding, client: RelayClient, change: ArchiveChange) {
        repeat(5) {
            delay(2_000)
            if (connection !== binding) return
            val state = runCatching { client.call("sessionArchiveState", change.ref.params()) }.getOrNull()
            if (state != null && state.optBoolean("archived") == change.archived) {
                archiveActionError = null
                finishArchive(change)
                return
            }
        }
        if (connection === binding) {
            pendingArchive = null
            archiveActionError = "归档结果仍未确认，请刷新核对。"
        }
    }

    /** Runs an archive search and hands each page on; more pages follow when moreSignal returns. */
    suspend fun queryArchived(
        connection: Binding,
        query: ArchiveQuery,
        moreSignal: suspend () -> Unit,
        onPage: (ArchiveQueryPage, Boolean) -> Unit,
    ) {
        if (connection !== binding) return
        val client = relayClient(connection)
        val queryId = UUID.randomUUID().toString()
        try {
            var page = ArchiveQueryPage.from(client.call(ArchiveQueryMethod, query.startParams(queryId)))
            var collected = page.sessions.size
            while (true) {
                val polling = page.shouldPoll(collected)
                onPage(page, polling)
                val cursor = page.nextCursor
                page = when {
                    // While the computer is still scanning, the same page is asked for again.
                    polling && page.scanning -> {
                        delay(700)
                        ArchiveQueryPage.from(client.call(ArchiveQueryMethod, archiveQueryParams("poll", queryId)))
                    }
                    cursor != null -> {
                        // An empty page with a cursor goes on at once; otherwise the user asks for more.
                        if (!polling) {
                            moreSignal()
                            collected = 0
                        }
                        ArchiveQueryPage.from(
                            client.call(ArchiveQueryMethod, archiveQueryParams("next", queryId).put("cursor", cursor)),
                        )
                    }
                    else -> return
                }
                collected += page.sessions.size
            }
        } catch (error: Exception) {
            if (error is CancellationException) {
                withContext(NonCancellable) { cancelArchiveQuery(client, queryId) }
                throw error
            }
            if (connection === binding) archiveActionError = describe(error)
        }
    }

    // ---- projects ----

    /**
     * Creates the project at an absolute folder path through projectCreationRequest; the returned
     * id lands in completedProjectAddition once the computer has added it.
     */
    fun addProject(path: String): String? {
        val trimmed = path.trimEnd('/', '\\')
        val cut = trimmed.indexOfLast { it == '/' || it == '\\' }
        val parent = trimmed.substring(0, cut.coerceAtLeast(0)).ifEmpty { trimmed.take(cut + 1) }
        val request = snapshot.projectCreationRequest(trimmed.substring(cut + 1), parent) ?: run {
            setActionError("请输入电脑上的完整文件夹路径。")
            return null
        }
        val requestId = UUID.randomUUID().toString()
        runAction(mutation = true, checkTarget = "项目") { current ->
            val result = relayClient(current).call(request.first, request.second)
            val project = Project.from(result.optJSONObject("project") ?: result)
            if (current !== binding) return@runAction
            snapshot = snapshot.withAddedProject(project)
            val ordered = (managedProjects ?: snapshot.registeredProjects).filterNot { it.id == project.id } + project
            managedProjects = ordered
            withContext(Dispatchers.IO) { saveManagedProjects(this@AppController, current, ordered) }
            completedProjectAddition = requestId
            refreshNow()
        }
        return requestId
    }

    /** Reads the computer's managed project list into managedProjects and the store. */
    suspend fun refreshManagedProjects() {
        val current = binding ?: throw RelayUnavailable("电脑未连接。")
        val listed = relayClient(current).call("managedProjects").objects("projects").map(Project::from)
        if (current !== binding) return
        managedProjects = listed
        withContext(Dispatchers.IO) { saveManagedProjects(this@AppController, current, listed) }
    }

    /** Folders on the computer that may be added as projects. */
    suspend fun projectCandidates(): List<Project> {
        val current = binding ?: throw RelayUnavailable("电脑未连接。")
        return relayClient(current).call("projectCandidates").objects("projects").map(Project::from)
    }

    fun removeProject(id: String, onRemoved: () -> Unit) {
        runAction(mutation = true, checkTarget = "项目") { current ->
            relayClient(current).call("removeManagedProject", JSONObject().put("projectId", id))
            if (current !== binding) return@runAction
            val ordered = (managedProjects ?: snapshot.registeredProjects).filterNot { it.id == id }
            managedProjects = ordered
            withContext(Dispatchers.IO) { saveManagedProjects(this@AppController, current, ordered) }
            if (projectFilter == id) projectFilter = null
            onRemoved()
            refreshNow()
        }
    }

    override fun onCleared() {
        stopWorkspace()
        super.onCleared()
    }
}
