/*
 * Replaces the custom part of the interest list: saved entries not in INTEREST_TAGS are dropped,
 * the new text's trimmed non-empty pieces are appended, and the comma-joined list is saved.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.LauncherSettings

internal class CustomInterestAdd(
    private val settings: LauncherSettings,
    private val actions: LauncherActions,
) : (String) -> Unit {
    override fun invoke(custom: String) {
        val tags = settings.petAiInterests
            .split(',', '，', '、').map { it.trim() }.filter { it in INTEREST_TAGS }
        val extra = custom.split(',', '，', '、').map { it.trim() }.filter { it.isNotEmpty() }
        actions.onSetPetAiInterests((tags + extra).joinToString(","))
    }
}
