/*
 * Holds one action's frame names and playback settings, and derives the loop bounds. An explicit
 * loop frame wins over the loopFrom ratio.
 */
package com.talleto.launcher.pet

/** 一条动作的帧包（帧名 + 长宽比 + 播放参数）。 */
class FramePack(val names: List<String>, val aspect: Float, val fps: Int = 12, val once: Boolean = false,
                /** 循环起点占总帧数的比例（0..1），[loopStartFrame] < 0 时用 */
                val loopFrom: Float = 0f,
                /** 精确循环段：按帧号（-1 = 未指定） */
                val loopStartFrame: Int = -1, val loopEndFrame: Int = -1,
                /** 逐帧锚点 / 统一锚点 */
                val anchors: List<List<Float>> = emptyList(), val anchor: List<Float>? = null,
                /** 抛掷类动作的释放帧（-1 = 无） */
                val releaseFrame: Int = -1,
                /** 出场起始帧（-1 = 无）及其锚点 */
                val exitFrame: Int = -1, val exitAnchor: List<Float>? = null,
                /** 射弹资源名与高度 */
                val projectile: String? = null, val projectileH: Float = 0f) {
    /** 逐帧内容顶边占帧高比，初始为 -1。 */
    val topRatios = FloatArray(names.size) { -1f }

    /**
     * With no explicit start, the loop starts at loopFrom times the frame count. For example, 0.5
     * of 10 frames gives frame 5.
     */
    val loopStart: Int get() = if (loopStartFrame >= 0) loopStartFrame.coerceIn(0, names.size - 1)
        else if (loopFrom <= 0f) 0 else (loopFrom * names.size).toInt().coerceIn(0, names.size - 1)

    /**
     * An in-range end frame is raised to loopStart if it is lower. For example, end 2 with start 5
     * gives 5. Otherwise the last frame is used.
     */
    val loopEnd: Int get() = if (loopEndFrame in 0 until names.size) maxOf(loopEndFrame, loopStart) else names.size - 1
}
