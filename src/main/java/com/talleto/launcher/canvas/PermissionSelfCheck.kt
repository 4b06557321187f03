/*
 * Picks at most one missing-permission hint for the current layout, using a per-label 24-hour
 * cooldown. selfCheckLayout flattens the widgets, the dock items and their children into a set of
 * types. It also decides whether any tap, double-tap, long-press or gesture binding needs the
 * accessibility service, and then calls check. check tries the per-type hints first and falls back
 * to the accessibility-service hint. Whatever hint it returns is stamped with the current time in
 * a private SharedPreferences file, which silences that label for a day.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.SharedPreferences

import com.talleto.launcher.action.LauncherOps
import com.talleto.launcher.action.LauncherAccessibilityService
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType

/**
 * 权限自检 —— 扫一遍当前布局用到的组件，找出缺权限的一项，给一条修复建议。
 */
internal object PermissionSelfCheck {

    /**
     * 扫 types —— 返回第一项缺权限且不在冷却期的提示。返回 null 表示无缺。
     *
     * [hasA11yAction] 当前布局是否用到依赖无障碍服务的动作；
     * [gestureNavEnabled] 是否打开了手势导航；
     * [notificationAuthorized] 当前是否已拿到通知使用权。
     */
    fun check(
        context: Context,
        types: Set<WidgetType>,
        hasA11yAction: Boolean,
        gestureNavEnabled: Boolean,
        notificationAuthorized: Boolean,
    ): ComponentPermissionHint? {
        // Holds one "t_"-prefixed timestamp per permission label, which is the time that hint was
        // last returned.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        // A type whose hint is cooling is skipped, so the next type's hint can still win. Only the
        // returned hint gets marked, because the search stops at the first non-null result.
        types.firstNotNullOfOrNull { ty ->
            componentPermissionHint(context, ty, notificationAuthorized)?.takeIf {
                !prefs.cooling(now, it.permissionLabel)
            }?.also {
                prefs.mark(now, it.permissionLabel)
            }
        }?.let { return it }

        // 手势导航或无障碍动作依赖无障碍服务
        if (gestureNavEnabled || hasA11yAction) {
            val granted = LauncherAccessibilityService.isEnabled(context)
            // The cooldown is keyed on this hint's own permissionLabel, in the same way as the
            // component hints.
            if (!granted && !prefs.cooling(now, "无障碍服务")) {
                prefs.mark(now, "无障碍服务")
                return ComponentPermissionHint(
                    components = "手势导航 / 桌面增强",
                    permissionLabel = "无障碍服务",
                    body = "上滑按住打开最近任务、展开通知面板、电源菜单等手势依赖「无障碍服务」。\n\n" +
                        "系统省电策略或安全软件可能把它自动关闭了。点「去开启」跳转系统无障碍设置，" +
                        "找到无疆桌面重新打开开关。",
                    openSettings = "android.settings.ACCESSIBILITY_SETTINGS",
                )
            }
        }

        return null
    }

    private const val PREFS = "permission_self_check"

    /** 同一项权限连续两次提示的最短间隔。用户一天之内不再被同一条权限打扰两次。 */
    private const val COOLDOWN_MS = 24L * 60 * 60 * 1000

    private fun SharedPreferences.cooling(now: Long, key: String): Boolean {
        // A label never shown reads as 0, so it is not cooling. If it was shown 3,600,000 ms ago,
        // that is less than 86,400,000 and the hint stays silent. A clock set backwards gives a
        // negative difference, which also counts as cooling.
        val last = getLong("t_$key", 0L)
        return now - last < COOLDOWN_MS
    }

    private fun SharedPreferences.mark(now: Long, key: String) {
        // apply() writes to disk in the background, but later reads on the same prefs see the new
        // time at once.
        edit().putLong("t_$key", now).apply()
    }
}

/**
 * The self-check over a loaded layout: the types of its widgets, dock items and their children,
 * and whether a widget action or a gesture binding uses an op that needs the accessibility service.
 */
internal fun selfCheckLayout(
    context: Context,
    widgets: List<WidgetData>,
    dockBars: List<DockBarData>,
    settings: LauncherSettings,
    notificationAuthorized: Boolean,
): ComponentPermissionHint? {
    // Flattens only one level: each widget or dock item, followed by its direct children.
    val all = (widgets + dockBars.flatMap { it.items }).flatMap { listOf(it) + it.children }
    // An action counts only when its kind is LAUNCHER and LauncherOps.byId finds an op flagged
    // needsA11y. An unknown id or a null action counts as false.
    fun needsA11y(action: WidgetAction?) = action?.kind == "LAUNCHER" && LauncherOps.byId(action.value)?.needsA11y == true
    // A widget with null events has no accessibility-dependent action. Gesture bindings are
    // converted to actions first and then checked the same way.
    val hasA11yAction = all.any { w -> w.events.let { needsA11y(it?.tap) || needsA11y(it?.doubleTap) || needsA11y(it?.longPress) } } ||
        settings.gestureBindings.values.any { needsA11y(GestureBinding.toAction(it)) }
    // Duplicate types collapse into the set, so each type is checked once.
    return PermissionSelfCheck.check(context, all.map { it.type }.toSet(), hasA11yAction, settings.gestureNavGlobalEnabled, notificationAuthorized)
}
