/*
 * Builds and parses binding strings: launcher: or app: plus an id, decoded into a WidgetAction
 * typed LAUNCHER or OPEN_APP that carries the text after the prefix.
 */
package com.talleto.launcher.data

/**
 * 手势绑定的**字符串编码**：
 *  - `none`：未绑定
 *  - `launcher:<opId>`：自有功能
 *  - `app:<pkg>`：启动指定 App
 */
object GestureBinding {
    const val NONE = "none"
    const val PREFIX_LAUNCHER = "launcher:"
    const val PREFIX_APP = "app:"

    fun launcher(opId: String) = "$PREFIX_LAUNCHER$opId"
    fun app(packageName: String) = "$PREFIX_APP$packageName"

    /** 是否已绑定（非空、非 NONE）。 */
    fun isBound(value: String?): Boolean = !value.isNullOrBlank() && value != NONE

    /**
     * 统一解析为 [WidgetAction]。未绑定或前缀未知返回 null。
     */
    fun toAction(value: String?): WidgetAction? = when {
        // Null, blank or none yield null, as does any string with neither prefix.
        value == null || !isBound(value) -> null
        value.startsWith(PREFIX_LAUNCHER) -> WidgetAction("LAUNCHER", value.removePrefix(PREFIX_LAUNCHER))
        value.startsWith(PREFIX_APP) -> WidgetAction("OPEN_APP", value.removePrefix(PREFIX_APP))
        else -> null
    }
}
