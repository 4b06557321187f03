/*
 * Queries an app's shortcuts and loads their icons into a map keyed by shortcut id, in list order;
 * a shortcut whose icon loads as null gets no map entry.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.pm.ShortcutInfo
import androidx.compose.ui.graphics.ImageBitmap
import com.talleto.launcher.data.AppShortcutProvider

internal suspend fun loadShortcuts(
    context: Context,
    pkg: String,
): Pair<List<ShortcutInfo>, Map<String, ImageBitmap>> {
    val list = AppShortcutProvider.query(context, pkg)
    // Sizes the map so that list.size entries fit under the 0.75 load factor, with a floor of 16;
    // 20 shortcuts give 27.
    val capacity = (list.size / 0.75f + 1f).toInt().coerceAtLeast(16)
    val map = LinkedHashMap<String, ImageBitmap>(capacity)
    for (s in list) {
        AppShortcutProvider.loadIcon(context, s)?.let { map[s.id] = it }
    }
    return list to map
}
