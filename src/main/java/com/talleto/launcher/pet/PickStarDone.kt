/*
 * Completion callback that forwards its stored context and directive to the director's pickDone.
 */
package com.talleto.launcher.pet

internal class PickStarDone(
    private val director: PetDirector,
    private val ctx: PetContext,
    private val d: PetDirective,
) : () -> Unit {
    override fun invoke() = director.pickDone(ctx, d)
}
