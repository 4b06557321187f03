/*
 * DisposableEffect result that unregisters a BatteryReceiver; scope is stored but never used.
 */
package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 注销已注册的电量广播接收器，异常时忽略。 */
internal class BatteryReceiverDisposable(
    val scope: DisposableEffectScope,
    val context: Context,
    val receiver: BatteryReceiver,
) : DisposableEffectResult {
    /**
     * getOrDefault(Unit) gives the expression type Unit, so dispose returns Unit even when
     * unregisterReceiver throws.
     */
    override fun dispose() = runCatching { context.unregisterReceiver(receiver) }.getOrDefault(Unit)
}
