package com.talleto.launcher.pet

import kotlin.random.Random

internal class PickStarStart(
    private val director: PetDirector,
    private val ctx: PetContext,
    private val d: PetDirective,
) : () -> Unit {
    override fun invoke() {
        val lines = PICK_GOT_LINES
        // Falls back to a built-in line when there is no profile or it gives no line.
        director.sayBubble(director.packs?.profile?.randomLine(lines, "pick_got") ?: lines.random())
        // Held for a random [1.8, 4.2) s; PickStarDone runs when the action has played out.
        director.actor.start("pick",
            Random.nextFloat() * 2.4f + 1.8f, onDone = PickStarDone(director, ctx, d))
    }
}
