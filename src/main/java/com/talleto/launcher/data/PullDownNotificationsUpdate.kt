/*
 * Stores the pull-down-notifications flag into the preferences being edited.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPullDownNotifications(value: Boolean) {
    this[LauncherRepository.KEY_PULL_DOWN_NOTIFICATIONS] = value
}
