/*
 * Writes a name-to-number map into one preference as semicolon-separated pairs, so {a=5, b=7}
 * becomes "a=5;b=7".
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTaskbarClosed(closed: Map<String, Long>) {
    this[LauncherRepository.KEY_TASKBAR_CLOSED] =
        closed.entries.joinToString(";") { (key, value) -> "$key=$value" }
}
