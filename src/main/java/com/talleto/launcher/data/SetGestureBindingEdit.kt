/*
 * Changes one slot in the gesture bindings, which are stored together as one serialized preference
 * string, by reading, updating and re-serializing the whole map.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.collections.toMutableMap

internal fun MutablePreferences.setGestureBindingEdit(slot: String, value: String) {
    val current = LauncherRepository.parseGestureBindings(this[LauncherRepository.KEY_GESTURE_BINDINGS]).toMutableMap()
    // A slot that is already present is overwritten and a new one is added; the other slots are
    // kept.
    current[slot] = value
    this[LauncherRepository.KEY_GESTURE_BINDINGS] = LauncherRepository.serializeGestureBindings(current)
}
