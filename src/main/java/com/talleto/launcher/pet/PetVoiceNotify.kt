/*
 * Handles the system notifications for voice messages. manager() creates the channel on first use,
 * enabled checks both the app switch and the channel, and post shows a banner only when both are
 * on.
 */
package com.talleto.launcher.pet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** 宠物传声的系统通知：「宠物传声」类别、是否开着、去设置里打开、发一条横幅。 */
object PetVoiceNotify {
    private const val CHANNEL = "pet_voice"

    /**
     * Every method goes through here, so the high-importance channel exists before its state is
     * read or a notification is posted.
     */
    private fun manager(ctx: Context): NotificationManager =
        ctx.getSystemService(NotificationManager::class.java)!!.also {
            if (it.getNotificationChannel(CHANNEL) == null) {
                it.createNotificationChannel(NotificationChannel(CHANNEL, "宠物传声", NotificationManager.IMPORTANCE_HIGH))
            }
        }

    /** 应用通知总开关和「宠物传声」类别都开着。 */
    fun enabled(ctx: Context): Boolean {
        val nm = manager(ctx)
        // A user can block just this channel; IMPORTANCE_NONE counts as off even when app
        // notifications are allowed.
        return nm.areNotificationsEnabled() && nm.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** 打开本应用的通知设置页。 */
    fun openSettings(ctx: Context) {
        runCatching {
            // Launch failures are swallowed. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
            // start the settings screen.
            ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** 桌面不在前台时，把宠物收到的传声写成一条通知。 */
    fun post(ctx: Context, id: Int, title: String, text: String) {
        // Returns quietly when notifications are off; failures from notify are also swallowed.
        if (!enabled(ctx)) return
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        runCatching { manager(ctx).notify(id, n) }
    }
}
