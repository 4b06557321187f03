package com.talleto.launcher

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.State
import com.talleto.launcher.action.GestureNavService
import com.talleto.launcher.action.LauncherAccessibilityService
import com.talleto.launcher.data.LauncherSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 脚本开关手势导航的标记（Settings.Global）：授权脚本执行
 * `settings put global talleto_gesture_nav 1`（或 0）即可开关全局手势，桌面读到后清掉标记。
 * ScriptFlagObserver 观察 `Settings.Global.getUriFor(SCRIPT_GESTURE_NAV_FLAG)`。
 */
internal const val SCRIPT_GESTURE_NAV_FLAG = "talleto_gesture_nav"

/** 读取并清除脚本标记：1 = 打开全局手势，0 = 关闭；无标记不做事。 */
internal fun consumeScriptGestureNavFlag(
    scope: CoroutineScope,
    context: Context,
    currentSettings: State<LauncherSettings>,
) {
    val resolver = context.contentResolver
    val flag = Settings.Global.getString(resolver, SCRIPT_GESTURE_NAV_FLAG)?.trim()
    val enable = when (flag) {
        "1" -> true
        "0" -> false
        else -> return
    }
    // Clearing needs WRITE_SECURE_SETTINGS, which the same script grants; without it the flag is
    // read again next time and, the setting already matching, changes nothing.
    runCatching { Settings.Global.putString(resolver, SCRIPT_GESTURE_NAV_FLAG, null) }
    if (currentSettings.value.gestureNavGlobalEnabled == enable) return
    scope.launch {
        setGestureNavGlobalEnabled(context, enable)
        if (enable) {
            LauncherAccessibilityService.ensureConnected(context)
            GestureNavService.start(context)
        } else {
            GestureNavService.stop(context)
        }
    }
}

/** 回到桌面时自愈：开关开着而手势条不在就重新拉起（先补上无障碍绑定）。 */
internal fun selfHealGestureNav(context: Context, currentSettings: State<LauncherSettings>) {
    if (!currentSettings.value.gestureNavGlobalEnabled || GestureNavService.isRunning) return
    LauncherAccessibilityService.ensureConnected(context)
    GestureNavService.start(context)
}
