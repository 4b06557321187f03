/*
 * Decides which action names may be offered, as a (String) -> Boolean predicate built from a
 * manual-only set and the live pet context.
 */
package com.talleto.launcher.pet

/** allowed 谓词：排除手动专属动作，且当前帧包里确有该动作；ICON_ONLY_ACTIONS 仅小形态可用，BIG_ONLY_ACTIONS 仅大形态可用。 */
class AllowedActionsFilter(
    private val manualOnly: Set<String>,
    private val ctx: PetContext,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        if (name in manualOnly) return false
        // No loaded packs means nothing is allowed.
        val packs = ctx.packs ?: return false
        if (!packs.has(name)) return false
        if (name in LlmBrain.ICON_ONLY_ACTIONS && !ctx.smallForm) return false
        if (name in LlmBrain.BIG_ONLY_ACTIONS && ctx.smallForm) return false
        return true
    }
}
