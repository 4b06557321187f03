/*
 * Adds or removes a package in the comma-separated set of apps with bubbles turned off, inside a
 * preferences edit.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBubbleAppOffEdit(preferences: MutablePreferences, off: Boolean, packageName: String) {
    // A set means repeated adds store only one entry.
    val current = preferences[LauncherRepository.KEY_BUBBLE_OFF_APPS]
        ?.split(',')
        ?.filter { it.isNotBlank() }
        ?.toMutableSet()
        ?: mutableSetOf()
    if (off) current.add(packageName) else current.remove(packageName)
    preferences[LauncherRepository.KEY_BUBBLE_OFF_APPS] = current.joinToString(",")
}
