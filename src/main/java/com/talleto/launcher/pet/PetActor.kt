package com.talleto.launcher.pet

/** 指数阻尼：按速率 rate 与时长 dt 把 cur 向 target 逼近。 */
fun damp(cur: Float, target: Float, rate: Float, dt: Float): Float =
    cur + (target - cur) * (1f - kotlin.math.exp(-rate * dt))

/**
 * 面向：横向位移超过阈值才更新朝向；否则**保留**上一次朝向。
 */
fun updateFacing(pose: PetPose, dxWorld: Float) {
    // A 6-unit dead zone keeps small jitter from flipping the pet. Beyond it, facing becomes 1 or
    // -1.
    if (kotlin.math.abs(dxWorld) > 6f) pose.facing = kotlin.math.sign(dxWorld)
}
