/*
 * Runs as a foreground service that polls the relay every 12 seconds for a session snapshot while
 * a stored binding exists. It posts a notification when a session starts waiting or newly
 * completes. The companion's start and stop drive the service, and `running` reflects whether the
 * poll loop was launched. `onStartCommand` promotes the service to the foreground and launches
 * `monitor` once, and `onDestroy` cancels the scope and clears the flag. Session notifications
 * carry the `eventTag` prefix, so both the service and `stop` can find and cancel them.
 */
package com.alvefen.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import com.alvefen.mobile.connection.Binding
import com.alvefen.mobile.connection.BindingStore
import com.alvefen.mobile.connection.RelayClient
import com.alvefen.mobile.connection.RelayUnavailable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MonitoringService : Service() {
    /**
     * The last status and completion time recorded for a session, compared against each new
     * snapshot to detect transitions.
     */
    private data class Observed(val status: Status, val completedAt: Long?)

    companion object {
        const val openAction = "com.alvefen.mobile.OPEN_SESSION"
        private const val stopAction = "com.alvefen.mobile.STOP_MONITORING"
        const val agentExtra = "com.alvefen.mobile.AGENT"
        const val sessionExtra = "com.alvefen.mobile.SESSION"
        const val pairingExtra = "com.alvefen.mobile.PAIRING"
        private const val serviceChannel = "background_status"
        private const val eventChannel = "session_updates"
        private const val serviceId = 100
        private const val eventId = 101
        private const val eventTag = "session:"
        /**
         * Process-wide flag set only after `startForeground` succeeds and cleared in `onDestroy`,
         * so repeated start commands never launch a second poll loop.
         */
        private val serviceRunning = MutableStateFlow(false)
        val running: StateFlow<Boolean> = serviceRunning.asStateFlow()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, MonitoringService::class.java))
        }

        /**
         * Cancels the per-session notifications from outside the service by matching their tag
         * prefix, the same filter `clearEvents` uses.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, MonitoringService::class.java))
            val manager = requireNotNull(context.getSystemService(NotificationManager::class.java))
            manager.activeNotifications
                .filter { it.tag?.startsWith(eventTag) == true }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }

    /**
     * `SupervisorJob` keeps one failed child from cancelling the scope, and the IO dispatcher
     * suits the blocking store and relay calls. Cancelling it in `onDestroy` ends `monitor` and
     * makes `notify` a no-op.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    private val manager by lazy { requireNotNull(getSystemService(NotificationManager::class.java)) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the "停止" button's PendingIntent built below with request code 1.
        if (intent?.action == stopAction) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start while already running neither reposts the foreground notification nor
        // starts another loop.
        if (serviceRunning.value) return START_NOT_STICKY
        createChannels()
        val serviceNotification = notification(
            serviceChannel,
            "状态提醒已开启",
            "AlveFen 正在同步会话状态。",
            null,
        ).setOngoing(true).addAction(
            Notification.Action.Builder(
                null,
                "停止",
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, MonitoringService::class.java).setAction(stopAction),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            ).build(),
        ).build()
        // `startForeground` can throw `IllegalStateException` when a foreground start is not
        // allowed, or `SecurityException` when a permission is missing. In both cases the service
        // stops itself and `running` stays false.
        var started = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(serviceId, serviceNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(serviceId, serviceNotification)
            }
        } catch (_: IllegalStateException) {
            started = false
            stopSelf()
        } catch (_: SecurityException) {
            started = false
            stopSelf()
        }
        if (started) {
            serviceRunning.value = true
            scope.launch { monitor() }
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the foreground service's time limit is reached; stopping here
     * ends the loop through `onDestroy`.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        serviceRunning.value = false
        super.onDestroy()
    }

    private suspend fun monitor() {
        val store = BindingStore(this)
        // Access-ordered, so trimming drops the least recently seen sessions first.
        val seen = LinkedHashMap<SessionRef, Observed>(128, 0.75f, true)
        // Baseline for completion times, so sessions already finished before monitoring began stay
        // silent. With started=1000, an unseen session with completedAt=900 is not "changed", but
        // one with completedAt=1500 is.
        var started = System.currentTimeMillis()
        var current: Binding? = null
        while (scope.isActive) {
            val binding = runCatching { store.load() }.getOrNull()
            // A missing binding or a failed load ends the service.
            if (binding == null) {
                stopSelf()
                return
            }
            // A new or altered connection drops all remembered sessions, resets the baseline and
            // clears old notifications.
            if (!sameConnection(binding, current)) {
                seen.clear()
                started = System.currentTimeMillis()
                clearEvents()
                current = binding
            }
            try {
                val snapshot = Snapshot.from(
                    RelayClient(binding).call("snapshot"),
                )
                // Discards a snapshot fetched for a binding that was replaced mid-call. `continue`
                // skips the delay, so the next pass reloads at once and resets state.
                if (!sameConnection(binding, store.load())) continue
                snapshot.sessions.forEach { session ->
                    if (session.status == Status.OFFLINE) return@forEach
                    val previous = seen[session.ref]
                    // True if completedAt is newer than the last recorded one (or the baseline
                    // when unseen), or if the status moved to COMPLETED from IDLE, RUNNING or
                    // WAITING. A first sighting has a null previous status, so only the time test
                    // applies.
                    val changed =
                        (session.completedAt != null && session.completedAt > (previous?.completedAt ?: started)) ||
                            (session.status == Status.COMPLETED && previous?.status in setOf(Status.IDLE, Status.RUNNING, Status.WAITING))
                    // Keeps the earlier completedAt when the snapshot has none, so a missing time
                    // never lowers the comparison point.
                    seen[session.ref] = Observed(session.status, session.completedAt ?: previous?.completedAt)
                    // WAITING alerts only on entry into that state. The else branch excludes
                    // WAITING, so a waiting session never gets a completion notice.
                    if (
                        session.status == Status.WAITING &&
                        previous?.status != Status.WAITING
                    ) {
                        notify(session.ref, binding.pairingId, "有一项会话需要确认")
                    } else if (changed && session.status != Status.WAITING) {
                        notify(session.ref, binding.pairingId, "会话已完成")
                    }
                }
                // The map is access-ordered, so `keys.first()` is the least recently read or
                // written session.
                while (seen.size > 2_000) {
                    seen.remove(seen.keys.first())
                }
            } catch (error: Exception) {
                // Rethrown so scope cancellation still ends the loop instead of being treated as a
                // relay error.
                if (error is CancellationException) throw error
                val unavailable = error as? RelayUnavailable
                // Statuses 401, 403 and 410 stop the service only if the stored binding still
                // matches the one that failed. If it changed, the loop continues and adopts the
                // new binding. Any other error just waits and retries.
                if (unavailable?.status in setOf(401, 403, 410)) {
                    val latest = runCatching { store.load() }.getOrNull()
                    if (sameConnection(binding, latest)) {
                        clearEvents()
                        stopSelf()
                        return
                    }
                }
            }
            delay(12_000)
        }
    }

    /**
     * The key is compared by content because arrays use reference equality. Two bindings that both
     * lack an accountConnection compare equal on those fields.
     */
    private fun sameConnection(left: Binding, right: Binding?): Boolean {
        return right != null &&
            left.pairingId == right.pairingId &&
            left.device == right.device &&
            left.token == right.token &&
            left.key.contentEquals(right.key) &&
            left.accountConnection?.sessionToken == right.accountConnection?.sessionToken &&
            left.accountConnection?.id == right.accountConnection?.id
    }

    private fun clearEvents() {
        manager.activeNotifications
            .filter { it.tag?.startsWith(eventTag) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * The tag combines pairing, agent and session id under one fixed id, so each session keeps a
     * single notification that repeated alerts replace.
     */
    private fun notify(ref: SessionRef, pairingId: String, title: String) {
        if (!scope.isActive) return
        if (!manager.areNotificationsEnabled()) return
        val builder = notification(eventChannel, title, "解锁并打开 AlveFen 查看。", ref, pairingId)
        manager.notify("$eventTag$pairingId:${ref.agent}:${ref.id}", eventId, builder.build())
    }

    private fun createChannels() {
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(serviceChannel, "状态同步", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(eventChannel, "会话提醒", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    /**
     * When both ref and pairingId are given, tapping opens MainActivity with `openAction`, a
     * session URI and the matching extras. Otherwise it just brings the activity up.
     */
    private fun notification(
        channel: String,
        title: String,
        text: String,
        ref: SessionRef?,
        pairingId: String? = null,
    ): Notification.Builder {
        val launch = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (ref != null && pairingId != null) {
            launch.setAction(openAction)
                .setData(
                    Uri.Builder()
                        .scheme("alvefen")
                        .authority("session")
                        .appendPath(pairingId)
                        .appendPath(ref.agent)
                        .appendPath(ref.id)
                        .build(),
                )
                .putExtra(agentExtra, ref.agent)
                .putExtra(sessionExtra, ref.id)
                .putExtra(pairingExtra, pairingId)
        }
        return Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setGroup(ref?.let { "$eventTag$pairingId:${it.agent}:${it.id}" } ?: serviceChannel)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(channel == serviceChannel)
            .setAutoCancel(channel == eventChannel)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    ref?.hashCode() ?: 0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
    }
}
