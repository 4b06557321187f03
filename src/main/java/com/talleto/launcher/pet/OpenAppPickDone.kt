/*
 * Completion callback that clears any positive director open phase, then tells the brain this
 * directive finished.
 */
package com.talleto.launcher.pet

internal class OpenAppPickDone(
    private val director: PetDirector,
    private val ctx: PetContext,
    private val d: PetDirective,
) : () -> Unit {
    override fun invoke() {
        if (director.openPhase > 0) director.openPhase = 0
        director.brain.onDirectiveDone(ctx, d)
    }
}
