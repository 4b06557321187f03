/*
 * Maps a ShortcutInfo to its id string, for use as a selector.
 */
package com.talleto.launcher.canvas

import android.content.pm.ShortcutInfo

internal object ShortcutIdSelector : (ShortcutInfo) -> String {
    override fun invoke(it: ShortcutInfo): String = it.id
}
