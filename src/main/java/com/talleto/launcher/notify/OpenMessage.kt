package com.talleto.launcher.notify

import android.content.Context

/** 点开一条消息：优先跳原通知，其次打开原 APP，并清掉该应用的消息。 */
internal fun openMessage(context: Context, msg: NotifyMessage) {
    // A failed send falls back to the launch intent; an exception from starting is dropped. A null
    // launch intent starts nothing, and the package is still cleared below.
    runCatching {
        val intent = msg.contentIntent
        if (intent == null || runCatching { intent.send() }.isFailure)
            context.packageManager.getLaunchIntentForPackage(msg.packageName)
            ?.let(context::startActivity)
    }
    // This clears every message from that app, not just the one tapped.
    NotificationHub.clearPackage(msg.packageName)
}
