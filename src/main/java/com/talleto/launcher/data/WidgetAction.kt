/*
 * Describes one event action as a kind string plus an optional parameter and an animation flag,
 * with helpers for the shortcut kind's packed value. shortcutValue joins the package and the id
 * with '|', and parseShortcutValue splits them again at the first '|'.
 */
package com.talleto.launcher.data

/**
 * 挂件的一条事件动作。[kind] 取下列常量之一,[value] 为该动作的参数。
 */
data class WidgetAction(
    val kind: String,
    val value: String? = null,
    /** 启动目标时是否带转场动画。 */
    val anim: Boolean = false,
) {
    companion object {
        const val OPEN_APP = "OPEN_APP"
        const val HIDE_WIDGETS = "HIDE_WIDGETS"
        const val LAUNCHER = "LAUNCHER"

        /** 打开某个应用的 shortcut;值形如 "packageName|shortcutId"(见 [shortcutValue] / [parseShortcutValue])。 */
        const val OPEN_SHORTCUT = "OPEN_SHORTCUT"

        const val OPEN_CONTACT = "OPEN_CONTACT"

        const val DIAL_PHONE = "DIAL_PHONE"

        const val SEND_SMS = "SEND_SMS"

        const val OPEN_URL = "OPEN_URL"

        /** 拼成 "packageName|shortcutId" 存进 [WidgetAction.value]。 */
        fun shortcutValue(packageName: String, shortcutId: String): String = "$packageName|$shortcutId"

        /** 解析 [shortcutValue] 拼出的值;无法解析返回 null。 */
        fun parseShortcutValue(value: String?): Pair<String, String>? {
            if (value == null) return null
            val idx = value.indexOf('|')
            // Rejects a value where '|' is missing (idx -1), first or last, so both parts are
            // non-empty. "a|b|c" yields ("a", "b|c").
            if (idx <= 0 || idx >= value.length - 1) return null
            return value.substring(0, idx) to value.substring(idx + 1)
        }

        /** 是否为通讯录类动作(联系人/拨号/短信)。 */
        fun isContactKind(kind: String): Boolean =
            kind == OPEN_CONTACT || kind == DIAL_PHONE || kind == SEND_SMS
    }
}
