/*
 * Immutable snapshot of one notification, keyed by the system notification key and passed to
 * NotificationHub.
 */
package com.talleto.launcher.notify

import android.app.PendingIntent

data class NotifyMessage(
    val key: String,
    val packageName: String,
    val title: String?,
    val text: String?,
    val postedAt: Long,
    val contentIntent: PendingIntent?
)
