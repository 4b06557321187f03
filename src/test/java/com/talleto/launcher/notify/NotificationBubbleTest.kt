/*
 * Feeds StatusBarNotifications into NotificationListener and checks what NotificationHub holds
 * afterwards. Posted messages are kept per package. Opening a message fires its content intent and
 * removes it. A package with bubbles switched off has its notifications cancelled, both when they
 * are posted and when the listener connects with them already waiting. The hub's state is cleared
 * before each test.
 */
package com.talleto.launcher.notify

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import org.robolectric.RuntimeEnvironment
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationBubbleTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * NotificationHub's messages outlive a single test, so each test starts from an empty hub.
     */
    @Before
    fun reset() = NotificationHub.clearAll()

    private fun sbn(pkg: String, id: Int, intent: PendingIntent? = null): StatusBarNotification {
        // Every notification has the same title and text; only the package, id and content intent
        // differ.
        val n = Notification.Builder(app, "chat")
            .setContentTitle("小王")
            .setContentText("晚上一起吃饭？")
            .setContentIntent(intent)
            .build()
        // User id 10001, pid 0, no tag and no group key; the post time 1000 + id keeps each
        // notification's time distinct.
        return StatusBarNotification(pkg, pkg, id, null, 10001, 0, n, Process.myUserHandle(), null, 1000L + id)
    }

    private fun connectedListener(): NotificationListener =
        Robolectric.setupService(NotificationListener::class.java).also { it.onListenerConnected() }

    @Test
    fun postedNotificationReachesTheHubAndOpeningItFiresItsIntent() {
        val listener = connectedListener()
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("chat://room/7"))
        val pi = PendingIntent.getActivity(app, 0, target, PendingIntent.FLAG_IMMUTABLE)
        // An empty ranking map; the hub must still take the message.
        listener.onNotificationPosted(sbn("com.example.chat", 7, pi), RankingMap(arrayOf<Ranking>()))

        // Messages are kept per package, and exactly one must be stored for the chat app.
        val msg = NotificationHub.messages.value["com.example.chat"]!!.single()
        assertEquals("小王", msg.title)
        assertEquals("晚上一起吃饭？", msg.text)

        openMessage(app, msg)
        assertEquals(Uri.parse("chat://room/7"), shadowOf(app).nextStartedActivity.data)
        // Opening a message also removes its package's entry from the hub.
        assertNull(NotificationHub.messages.value["com.example.chat"])
    }

    @Test
    fun appWithBubblesOffHasItsNotificationCancelled() {
        runBlocking { LauncherRepository.setBubbleAppOff(app, "com.example.shop", true) }
        val listener = connectedListener()
        // The off list reaches the hub from the stored settings after connect, so the test waits
        // for it before posting.
        waitUntil { "com.example.shop" in NotificationHub.bubbleOffPackages }

        val posted = sbn("com.example.shop", 3)
        // Registered as active so that the listener's cancel has something to remove, which
        // activeNotifications then shows.
        shadowOf(listener).addActiveNotification(posted)
        listener.onNotificationPosted(posted, RankingMap(arrayOf<Ranking>()))

        assertFalse(listener.activeNotifications.any { it.key == posted.key })
        assertNull(NotificationHub.messages.value["com.example.shop"])
    }

    @Test
    fun onAFreshConnectABubblesOffAppsWaitingNotificationIsCancelledNotShown() {
        runBlocking { LauncherRepository.setBubbleAppOff(app, "com.example.shop", true) }
        // A new process: the hub has not read the settings yet.
        NotificationHub.bubbleOffPackages = emptySet()
        val listener = Robolectric.setupService(NotificationListener::class.java)
        val waiting = sbn("com.example.shop", 4)
        shadowOf(listener).addActiveNotification(waiting)
        // Connecting while the notification is already active triggers the sweep; the hub learns
        // the off list from settings only after this point.
        listener.onListenerConnected()

        // The cancel waits on the settings read, so it is polled rather than checked at once.
        waitUntil { listener.activeNotifications.none { it.key == waiting.key } }
        assertNull(NotificationHub.messages.value["com.example.shop"])
    }
}
