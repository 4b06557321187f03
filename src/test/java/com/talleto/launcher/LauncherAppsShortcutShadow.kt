package com.talleto.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/**
 * Host fix (registered in robolectric.properties): Robolectric's LauncherApps can't start a
 * shortcut; as the platform does, the intents of the shortcut with that package and id start (the
 * first in a new task), and one it does not hold throws ActivityNotFoundException.
 */
@Implements(LauncherApps::class)
class LauncherAppsShortcutShadow : ShadowLauncherApps() {
    @Implementation
    override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle) {
        val query = LauncherApps.ShortcutQuery().setPackage(packageName).setShortcutIds(listOf(shortcutId))
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
        val shortcut = getShortcuts(query, user)?.firstOrNull()
            ?: throw ActivityNotFoundException("Shortcut could not be started")
        val intents = shortcut.intents!!
        intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        RuntimeEnvironment.getApplication().startActivities(intents, startActivityOptions)
    }
}
