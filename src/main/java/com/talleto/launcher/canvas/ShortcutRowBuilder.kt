/*
 * Fills a lazy row with one chip per shortcut in shortcutsState, showing its label and its icon
 * from the icons map. Tapping a chip starts that shortcut for pkg and its user through
 * LauncherApps, then calls onClose.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.pm.LauncherApps
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.talleto.launcher.data.displayLabel

private class ShortcutRowBuilder(
    private val shortcutsState: AppShortcutsState,
    private val context: Context,
    private val pkg: String,
    private val onClose: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val shortcuts = shortcutsState.shortcuts
        // Keys items by shortcut id so chips keep their identity when the list changes; an id
        // absent from icons gives the chip a null icon.
        lazyRow.items(shortcuts, key = { it.id }) { si ->
            ShortcutChip(si.displayLabel(), shortcutsState.icons[si.id]) {
                // Launch the pinned/dynamic shortcut of the app, then dismiss the menu
                context.getSystemService(LauncherApps::class.java)
                    ?.startShortcut(pkg, si.id, null, null, si.userHandle)
                // Runs even when the LauncherApps service is null and nothing was started.
                onClose()
            }
        }
    }
}
