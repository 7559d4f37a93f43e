/*
 * Tracks the newest release published at one update source and drives the app's update flow as
 * Compose state that the UI reads. A check job fetches the release manifest, replaces the cached
 * one and cancels any download that no longer matches. A download job fetches the release file,
 * and the handoff value then steps the install through the permission prompt to the installer.
 * Seen and announced codes and the raw manifest JSON are stored in SharedPreferences under keys
 * suffixed by a hash of base. This keeps the stored values of different bases apart.
 */
package com.alvefen.mobile.updates

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AppUpdates(
    context: Context,
    private val base: String,
    private val scope: CoroutineScope,
) {
    private val client = UpdateClient(context, base)
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    val installedCode = client.installed.longVersionCode
    val installedName = client.installed.versionName.orEmpty()
    private val sourceId = MessageDigest.getInstance("SHA-256")
        .digest(base.toByteArray()).toHex()
    private val prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    private var notice by mutableStateOf(
        UpdateNotice(
            seen = prefs.getLong("seen.$sourceId", 0L),
            announced = prefs.getLong("announced.$sourceId", 0L),
        )
    )
    /**
     * Restored from the last stored manifest JSON. A parse failure gives null instead of failing
     * construction, and the next check replaces it.
     */
    private var manifest by mutableStateOf(
        prefs.getString("latest.$sourceId", null)?.let { value ->
            runCatching { AppReleaseManifest.parse(base, JSONObject(value)) }.getOrNull()
        }
    )
    var initialCheckComplete by mutableStateOf(false)
        private set
    var announcedPopup by mutableStateOf<Long?>(null)
        private set
    var checking by mutableStateOf(false)
        private set
    var checkError by mutableStateOf<String?>(null)
        private set
    var installError by mutableStateOf<String?>(null)
        private set
    /**
     * -1 means no download is running: a download starts it at 0, and its finally block or
     * stopDownload sets it back to -1.
     */
    var progress by mutableIntStateOf(-1)
        private set
    private var ready by mutableStateOf<File?>(null)
    private var handoff by mutableStateOf(InstallHandoff())
    var permissionPrompt by mutableStateOf(false)
        private set

    /**
     * A null manifest counts as not required, so the app stays usable when nothing has been
     * fetched.
     */
    val required: Boolean get() = manifest?.requiresUpdate(installedCode) == true
    /**
     * Until the first check ends or the init timer fires, canUseApp is false even when no update
     * is required.
     */
    val canUseApp: Boolean get() = initialCheckComplete && !required
    /**
     * Only a release newer than the installed code counts. For example, installed 41 with manifest
     * 42 gives the release, and manifest 41 gives null.
     */
    val available get() = manifest?.release?.takeIf { release -> release.code > installedCode }
    val unread get() = !required && notice.unread(installedCode, available?.code ?: 0)
    val automaticNotice get() = available
        ?.code
        ?.takeIf { code -> canUseApp && notice.shouldAnnounce(installedCode, code) }
    val installPending get() = handoff.isPending(available)
    val installerReady get() = handoff.canStart(available, ready)

    init {
        // Unblocks the app after 3 seconds even if the first check has not finished.
        scope.launch {
            delay(3_000L)
            initialCheckComplete = true
        }
    }

    fun markSeen(code: Long) {
        // Only the currently available release can be marked, and only while unread, so a stale
        // code from the UI writes nothing.
        if (available?.code == code && unread) {
            notice = notice.view(code)
            prefs.edit().putLong("seen.$sourceId", notice.seen).apply()
        }
    }

    fun markAnnounced(code: Long) {
        // Compared against automaticNotice, so a popup is recorded only when it is eligible to
        // show now.
        if (automaticNotice != code) return
        announcedPopup = code
        notice = notice.announce(code)
        prefs.edit().putLong("announced.$sourceId", notice.announced).apply()
    }

    fun dismissAnnouncement() { announcedPopup = null }

    fun check() {
        // Calls made while a check is running are ignored, including the ones from watch.
        if (checkJob?.isActive == true) return
        checkJob = scope.launch {
            checking = true
            checkError = null
            try {
                val value = client.latest()
                val next = value?.let { item -> AppReleaseManifest.parse(base, item) }
                // A different release makes any running download or ready file stale, so both are
                // dropped and an open popup is closed.
                if (next?.release != manifest?.release) {
                    stopDownload()
                    dismissAnnouncement()
                }
                if (next?.requiresUpdate(installedCode) == true) dismissAnnouncement()
                if (next != manifest) {
                    manifest = next
                    // Stores the raw JSON rather than the parsed object. A null result passes
                    // null, which removes the key.
                    prefs.edit().putString("latest.$sourceId", value?.toString()).apply()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkError = error.userMessage()
            } finally {
                // Set even on failure, so a failed first check still lets the app open when no
                // required manifest is cached.
                initialCheckComplete = true
                checking = false
            }
        }
    }

    /**
     * Never returns: it starts a check about every minute until the caller's coroutine is
     * cancelled.
     */
    suspend fun watch() {
        while (true) {
            check()
            delay(60_000L)
        }
    }

    fun requestInstall() {
        val release = available ?: return
        if (handoff.isPending(release)) return
        handoff = handoff.request(release)
        installError = null
        // An existing downloaded file is reused, so only the handoff request changes.
        val current = ready?.takeIf(File::isFile)
        if (current != null) return
        ready = null
        progress = 0
        downloadJob = scope.launch {
            try {
                val file = client.download(release) { value ->
                    scope.launch(Dispatchers.Main.immediate) {
                        if (available == release && progress >= 0) progress = value
                    }
                }
                // The file is dropped if a check switched the release meanwhile.
                if (available == release) ready = file
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Clearing the request lets the user tap update again.
                handoff = handoff.clearRequest()
                installError = error.userMessage()
            } finally {
                if (available == release) progress = -1
            }
        }
    }

    fun takeInstallAction(permitted: Boolean): InstallAction? {
        if (!installerReady) return null
        // The file may have been deleted since the download, and then the user must download
        // again.
        val file = ready?.takeIf(File::isFile) ?: run {
            handoff = handoff.clearRequest()
            ready = null
            installError = "更新缓存已清理，请重新下载。"
            return null
        }
        // The handoff step returns the new handoff and the action for the UI. A Permission action
        // also raises the prompt flag.
        val result = handoff.next(available, file, permitted)
        handoff = result.first
        if (result.second == InstallAction.Permission) permissionPrompt = true
        return result.second
    }

    fun leavePermissionPrompt() {
        permissionPrompt = false
        // Leaving the prompt is handled as a return without permission.
        handoff = handoff.permissionReturned(available, permitted = false).first
    }

    fun openPermissionSettings() { permissionPrompt = false }

    fun permissionReturned(permitted: Boolean) {
        val result = handoff.permissionReturned(available, permitted)
        handoff = result.first
        // A true second value from the handoff sets an install error message.
        if (result.second) installError = "尚未允许 AlveFen 安装应用，可再次点击更新。"
    }

    fun permissionLaunchFailed() {
        permissionReturned(false)
        // Reuses the denied-return path, then overrides its message with one pointing to system
        // settings.
        installError = "请在系统设置中允许 AlveFen 安装未知来源应用。"
    }

    fun installerLaunchFailed() { installError = "无法打开系统安装界面，请重试。" }

    /**
     * Resets all download and install state. check calls it when a different release arrives.
     */
    private fun stopDownload() {
        downloadJob?.cancel()
        downloadJob = null
        if (permissionPrompt) leavePermissionPrompt()
        handoff = handoff.clearRequest()
        progress = -1
        ready = null
        installError = null
    }
}

/**
 * Shows exception messages containing non-ASCII characters to the user, and otherwise uses a fixed
 * fallback.
 */
internal fun Exception.userMessage(): String {
    return (this as? IOException)?.message?.takeIf { it.any { char -> char.code > 127 } }
        ?: (this as? IllegalArgumentException)?.message?.takeIf { it.any { char -> char.code > 127 } }
        ?: "无法连接更新服务，请稍后重试。"
}
