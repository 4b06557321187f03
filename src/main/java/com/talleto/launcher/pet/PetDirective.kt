package com.talleto.launcher.pet

/**
 * Only action is required; the defaults mean no goal, no spoken line, no hold time and priority 0.
 */
data class PetDirective(
    val action: String,
    val goal: PetGoal = PetGoal.None,
    val line: String? = null,
    val holdSeconds: Float = 0f,
    val priority: Int = 0,
)
