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
        // Duration is random in [1.8, 4.2) s. The last frame is held until PickStarDone runs.
        director.actor.start("pick",
            Random.nextFloat() * 2.4f + 1.8f, loops = 1, holdLast = true, then = PickStarDone(director, ctx, d))
    }
}
