package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

/** Moves [packageName] to the front of the recent list, keeping at most 10 entries. */
internal fun pushRecentAppEdit(preferences: MutablePreferences, packageName: String) {
    // Blank pieces are dropped, so an empty stored string yields an empty list.
    val cur = preferences[LauncherRepository.KEY_RECENT_APPS]
        ?.split(',')
        ?.filter { it.isNotBlank() }
        ?: emptyList()
    // Dropping any earlier copy keeps entries unique: pushing b onto a,b,c stores b,a,c.
    val updated = listOf(packageName) + cur.filter { it != packageName }
    preferences[LauncherRepository.KEY_RECENT_APPS] = updated.take(10).joinToString(",")
}
