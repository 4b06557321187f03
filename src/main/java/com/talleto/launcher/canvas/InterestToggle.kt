/*
 * Flips one tag in the saved interest list, which is split on any of the three comma forms and
 * trimmed, then removed if present or else appended, and saved again with ASCII commas.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.LauncherSettings

internal class InterestToggle(
    private val settings: LauncherSettings,
    private val actions: LauncherActions,
) : (String) -> Unit {
    override fun invoke(tag: String) {
        val now = settings.petAiInterests
            .split(',', '，', '、').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        if (tag in now) now.remove(tag) else now.add(tag)
        actions.onSetPetAiInterests(now.joinToString(","))
    }
}
