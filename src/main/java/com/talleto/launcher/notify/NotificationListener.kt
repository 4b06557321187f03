/*
 * Mirrors the device's active notifications into NotificationHub as bubble messages and cancels
 * system notifications to hide heads-up banners. On connect it publishes the connection flag and a
 * cancel hook, keeps the hub's switches in step with settings, makes sure the companion services
 * are running, and rebuilds the hub from the current notifications. Each post becomes a
 * NotifyMessage and is upserted, except that non-ongoing posts from bubble-off packages are
 * cancelled instead. A suppression cancel marks the key, so the removal callback that follows
 * within the window leaves the message in the hub. Disconnect cancels the coroutines and clears
 * the hub.
 */
package com.talleto.launcher.notify

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.talleto.launcher.action.GestureNavService
import com.talleto.launcher.action.LauncherAccessibilityService
import com.talleto.launcher.data.LauncherRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 压制后该时间内的 remove 回调视为本应用取消所致，不移除通知
 */
private const val SUPPRESS_CALLBACK_WINDOW_MS = 5000L

class NotificationListener : NotificationListenerService() {
    /**
     * SupervisorJob lets each launch fail on its own, and disconnect cancels only the children, so
     * the same scope is reused on the next connect.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onListenerConnected() {
        super.onListenerConnected()
        NotificationHub.listenerConnected.value = true
        // Lets hub code cancel a system notification by key through this listener; any exception
        // is swallowed by runCatching.
        NotificationHub.systemCancelHook = { k ->
            runCatching { cancelNotification(k) }
        }
        // The hub's switches follow the settings for as long as the listener is connected.
        scope.launch {
            runCatching {
                LauncherRepository.settingsFlow(this@NotificationListener).collect { s ->
                    NotificationHub.suppressHeadsUp = s.suppressHeadsUp
                    NotificationHub.bubblesEnabled = s.notificationsEnabled
                    NotificationHub.bubbleOffPackages = s.bubbleOffApps
                }
            }
        }
        scope.launch {
            runCatching {
                // Settings are read once here, so a later change to gestureNavGlobalEnabled does
                // not start the service from this block.
                val settings = LauncherRepository.settingsFlow(this@NotificationListener).first()
                LauncherAccessibilityService.ensureConnected(this@NotificationListener)
                if (settings.gestureNavGlobalEnabled) {
                    GestureNavService.ensureRunning(this@NotificationListener)
                }
            }
        }
        // 立刻重建气泡页：写入所有当前通知，但跳过不显示气泡的包
        // 同时取消不显示气泡的包的非常驻通知
        scope.launch(Dispatchers.Main) {
            runCatching {
                val bubbleOff = LauncherRepository.settingsFlow(this@NotificationListener).first().bubbleOffApps
                // Read once so the cancel pass and the sync pass work on the same snapshot.
                val activeRaw: Array<StatusBarNotification> = activeNotifications
                activeRaw
                    .filter { it.packageName in bubbleOff && !it.isOngoing }
                    .forEach { runCatching { cancelNotification(it.key) } }
                val msgs = activeRaw
                    .filter { it.packageName !in bubbleOff }
                    .mapNotNull { sbn -> sbn.toMessage() }
                // Only messages from packages that keep bubbles reach the hub.
                NotificationHub.syncAll(msgs)
            }
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        NotificationHub.listenerConnected.value = false
        // Stops following the settings until the next connect.
        scope.coroutineContext.cancelChildren()
        NotificationHub.clearAll()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap) {
        // 不显示气泡的包：不入气泡，清除压制标记，非常驻通知直接取消
        if (sbn.packageName in NotificationHub.bubbleOffPackages) {
            NotificationHub.clearSuppressedMark(sbn.key)
            if (!sbn.isOngoing) {
                runCatching { cancelNotification(sbn.key) }
            }
            return
        }
        // 重新发布的 key 从压制集合移除（避免 remove 时误判）
        if (NotificationHub.isSuppressed(sbn.key)) {
            NotificationHub.clearSuppressedMark(sbn.key)
        }
        // toMessage returns null for this app's own, ongoing, group-summary or text-less
        // notifications, so nothing is upserted, but suppression below is still checked.
        sbn.toMessage()?.let { NotificationHub.upsert(it) }
        // 满足条件时取消系统通知以压制横幅，并记录压制标记
        if (shouldSuppressHeadsUp(sbn, rankingMap)) {
            runCatching { cancelNotification(sbn.key) }
            // Example: a removal arriving 1200 ms after this mark gives 1200 < 5000 and keeps the
            // message; one at 6000 ms is treated as a real removal.
            NotificationHub.markSuppressed(sbn.key)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap, reason: Int) {
        // 压制后窗口内的 remove 回调由本应用取消引起，保留通知
        if (NotificationHub.suppressAgeMs(sbn.key)?.let { it < SUPPRESS_CALLBACK_WINDOW_MS } == true) return
        // Reached when the key was never marked (age null) or the mark is at least 5000 ms old.
        NotificationHub.clearSuppressedMark(sbn.key)
        NotificationHub.remove(sbn.key)
    }

    /**
     * 压制横幅的条件：
     * 1) 横幅压制开关已开启
     * 2) 桌面气泡开关已开启
     * 3) 桌面处于前台
     * 4) 非本应用自身
     * 5) 非 ongoing (下载/音乐等常驻)
     * 6) 重要度 >= HIGH
     */
    private fun shouldSuppressHeadsUp(
        sbn: StatusBarNotification,
        rankingMap: RankingMap
    ): Boolean {
        if (!NotificationHub.suppressHeadsUp) return false
        if (!NotificationHub.bubblesEnabled) return false
        if (!NotificationHub.desktopForeground) return false
        if (sbn.packageName == applicationContext.packageName) return false
        if (sbn.isOngoing) return false
        val ranking = Ranking()
        // getRanking fills the passed Ranking and returns false for a key missing from the map,
        // which means no suppression.
        if (!rankingMap.getRanking(sbn.key, ranking)) return false
        // Both IMPORTANCE_HIGH and IMPORTANCE_MAX pass.
        return ranking.importance >= NotificationManager.IMPORTANCE_HIGH
    }

    private fun StatusBarNotification.toMessage(): NotifyMessage? {
        val n = notification ?: return null
        if (packageName == applicationContext.packageName) return null
        val isOngoing = (n.flags and Notification.FLAG_ONGOING_EVENT) != 0
        if (isOngoing) return null
        val isGroupSummary = (n.flags and Notification.FLAG_GROUP_SUMMARY) != 0
        if (isGroupSummary) return null
        val extras = n.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim()
        // The big text is used only when EXTRA_TEXT is absent: a text of "  " trims to "", so the
        // big text is not read and the text ends up null.
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim()
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim()
        // A message needs a non-blank title or a non-blank text.
        if (title.isNullOrBlank() && text.isNullOrBlank()) return null

        return NotifyMessage(
            key = key,
            packageName = packageName,
            title = title?.takeIf { it.isNotBlank() },
            text = text?.takeIf { it.isNotBlank() },
            postedAt = postTime,
            contentIntent = n.contentIntent
        )
    }
}
