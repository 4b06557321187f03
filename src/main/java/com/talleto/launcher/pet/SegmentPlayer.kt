/*
 * Plays a named action as timed frames in in, loop and out phases against the monotonic clock,
 * publishing the current play name and frame index. Callers pick an action with start or rest,
 * then on every frame call advance with the current time and tickHold with the frame delta. Each
 * phase measures elapsed time from its own segStartMs, and currentPack picks the pack for the
 * active phase. When a switch is soft, the outgoing frame is kept in fadePack and faded out over
 * 120 ms.
 */
package com.talleto.launcher.pet

import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap

// 分段播放器：按 in→loop→out 推进时钟，产出【资源】帧名。
// 各阶段有自己的 segStartMs，分段动作的 loop 起始帧由“已过时长×该档 FPS”推出（保持时钟连续，满 fps 不慢放）。
class SegmentPlayer(var set: FramePackSet?) {
    /**
     * Null means no action is loaded; currentPack then returns null and advance does nothing.
     */
    private var segs: ActionSegments? = null
    var action = ""; private set
    var playName = ""; private set

    /** 是否处于休息状态（未在演动作）。 */
    var resting = true; private set
    var walking = false; private set
    var frameIndex = 0; private set

    /**
     * 当前动作的优先级，越大越强势；休息为 0。
     * 演动作中低于当前优先级的请求被拒。
     */
    var priority = 0; private set

    private var phase = SegPhase.LOOP
    private var segStartMs = 0L
    /**
     * Seconds still to loop, counted down by tickHold; the loop cannot hand over to out until this
     * reaches zero or below.
     */
    private var holdLeft = 0f
    private var playedFullLoop = false

    // 切动作软过渡：记住上一帧，淡出它
    var fadePack: FramePack? = null; private set
    var fadeFrame = 0; private set
    private var fadeStartMs = 0L

    // 播完回调：仅自驱播完触发，主动切换/休息不触发
    private var onComplete: (() -> Unit)? = null

    /** 切换资源时调用：旧时间戳/动作对不上新表，清掉停休息。 */
    fun swapSet(newSet: FramePackSet?) {
        set = newSet
        cancel()
    }

    /**
     * Reads the pack of the still-current phase, so callers must run it before they replace segs
     * or phase; an empty pack leaves any earlier fade untouched.
     */
    private fun beginFade(nowMs: Long) {
        currentPack()?.let { p ->
            if (p.names.isNotEmpty()) {
                fadePack = p
                fadeFrame = frameIndex.coerceIn(0, p.names.size - 1)
                fadeStartMs = nowMs
            }
        }
    }

    /** 旧帧淡出的不透明度 1→0（120ms） */
    fun fadeProgress(nowMs: Long): Float {
        if (fadePack == null) return 0f
        // For example, 60 ms after fadeStartMs this gives 1 - 60/120 = 0.5; from 120 ms on,
        // fadePack is cleared, so later calls return 0 straight away.
        val p = 1f - (nowMs - fadeStartMs) / 120f
        if (p <= 0f) {
            fadePack = null
            return 0f
        }
        return p
    }

    fun currentPack(): FramePack? = when (phase) {
        SegPhase.IN -> segs?.inSeg
        SegPhase.LOOP -> segs?.loopSeg
        SegPhase.OUT -> segs?.outSeg
    }

    /** 帧内容顶部比例（懒算缓存） */
    fun frameTop(pack: FramePack, bmp: ImageBitmap): Float {
        // A negative entry marks a ratio that is not computed yet; the result is written back into
        // the pack's array, so later calls for that frame reuse it.
        val i = frameIndex.coerceIn(0, pack.topRatios.size - 1)
        if (pack.topRatios[i] < 0f) pack.topRatios[i] = contentTopRatio(bmp)
        return pack.topRatios[i]
    }

    /**
     * 开演动作。
     * @param holdSeconds 循环多演多久再 out；拖拽/续时长可调大。
     * @param walking 演满一遍 loop 不回休息，等 [finishToOut]。
     * @param priority 见 [priority] 字段注释。
     * @param soft true=旧帧淡出再进新动作；false=硬切。
     * @param fromLoop true=从 loop 起点接续，跳过 inSeg，不触发入场动画。
     * @param onDone 自动播完时回调，主动切换/休息时不调用。
     */
    fun start(
        name: String,
        holdSeconds: Float = 0f,
        walking: Boolean = false,
        priority: Int = 0,
        soft: Boolean = true,
        fromLoop: Boolean = false,
        onDone: (() -> Unit)? = null,
    ) {
        // Rejected calls return without touching any state or the running fade.
        val sgs = set?.segments(name) ?: return
        if (!sgs.valid) return
        // 休息中一律接；演动作中只接同/高优先
        if (!resting && priority < this.priority) return
        Log.i(
            "PetDebug",
            "开演: $name (hold=$holdSeconds walk=$walking p=$priority${if (fromLoop) " 自循环起" else ""})",
        )
        // Runs before segs is replaced, so the fade holds the frame that was on screen.
        if (soft) beginFade(SystemClock.elapsedRealtime()) else fadePack = null
        segs = sgs
        action = name
        // The in segment is skipped when there is none or when fromLoop is set, and the clock then
        // starts directly in LOOP.
        val startIn = sgs.inSeg != null && !fromLoop
        playName = if (startIn) "$name@in" else "$name@loop"
        this.walking = walking
        this.priority = priority
        holdLeft = holdSeconds
        playedFullLoop = false
        segStartMs = SystemClock.elapsedRealtime()
        onComplete = onDone
        resting = false
        phase = if (startIn) SegPhase.IN else SegPhase.LOOP
        frameIndex = 0
    }

    /**
     * 直接进休息动作（已在该名下休息时为 no-op）。正在演优先级大于 0 的动作时拒绝。
     * 软淡入（旧帧淡出）。
     */
    fun rest(name: String = "idle") {
        // The same-name check comes first, so resting again on the current idle is free even
        // before the priority test.
        if (resting && action == name) return
        if (!resting && priority > 0) return
        beginFade(SystemClock.elapsedRealtime())
        val sgs = set?.segments(name) ?: return
        segs = sgs
        if (!sgs.valid) return
        action = name
        playName = name
        resting = true
        walking = false
        priority = 0
        holdLeft = 0f
        playedFullLoop = false
        segStartMs = SystemClock.elapsedRealtime()
        onComplete = null
        phase = SegPhase.LOOP
        frameIndex = 0
    }

    /** 进这个动作的 out 段。walking=true 跑到尽头也被叫停用这个。 */
    fun finishToOut() {
        // Does nothing while resting; without an out segment a wholeOnce action is left to finish
        // on its own loop.
        val sgs = segs ?: return
        if (resting) return
        walking = false
        if (sgs.outSeg != null) {
            beginFade(SystemClock.elapsedRealtime())
            phase = SegPhase.OUT
            playName = "${sgs.action}@out"
            frameIndex = 0
            segStartMs = SystemClock.elapsedRealtime()
        } else if (!sgs.wholeOnce) complete() // 无 out：直接结束
    }

    /**
     * Clears without invoking onComplete; holdLeft and playedFullLoop are left for start or rest
     * to reset.
     */
    fun cancel() {
        segs = null
        action = ""
        playName = ""
        resting = true
        walking = false
        priority = 0
        onComplete = null
        fadePack = null
        phase = SegPhase.LOOP
        frameIndex = 0
        segStartMs = 0L
    }

    /** 自然播完：清空动作 + 触发回调 */
    private fun complete() {
        // The callback is captured before cancel clears it and runs afterwards, so it may start a
        // new action on a clean player.
        val cb = onComplete
        cancel()
        cb?.invoke()
    }

    /** 推进一帧。Composable 帧循环里调。@return true=本帧切换了阶段或播完 */
    fun advance(nowMs: Long): Boolean {
        val pack = currentPack() ?: return false
        if (pack.names.isEmpty()) return false
        // At least 1 so the frame math never divides by zero.
        val fps = pack.fps.coerceAtLeast(1)
        val elapsed = nowMs - segStartMs
        when (phase) {
            SegPhase.IN -> {
                // For example, at 10 fps and 350 ms elapsed this is frame 3.
                frameIndex = (elapsed * fps / 1000L).toInt()
                if (frameIndex >= pack.names.size) {
                    // 入场播完 → 接 loop（loop 起点由已过时长推，不重复累计）
                    segStartMs += pack.names.size * 1000L / fps
                    phase = SegPhase.LOOP
                    playName = "${segs?.action}@loop"
                    frameIndex = segs?.loopSeg?.let {
                        ((nowMs - segStartMs) * fps / 1000L).toInt().coerceAtLeast(0)
                    } ?: 0
                    playedFullLoop = false
                    advance(nowMs) // 顺手推一帧防延迟
                } else return false
            }
            SegPhase.LOOP -> {
                val sgs = segs ?: return false
                val loopSeg = sgs.loopSeg ?: return false
                // For example, with loopStart 2 and loopEnd 5, len is 4; i = 6 maps to frame 2 + 6
                // % 4 = 4 and marks a full pass.
                val s = loopSeg.loopStart.coerceIn(0, loopSeg.names.size - 1)
                val len = (loopSeg.loopEnd - s + 1).coerceAtLeast(1)
                val i = (elapsed * fps / 1000L).toInt()
                playedFullLoop = i >= len
                frameIndex = s + (if (i < len) i else i % len)
                // wholeOnce：播满 once 段即完整播完一遍 → 释放
                if (sgs.wholeOnce && loopSeg.once) {
                    if (i >= loopSeg.names.size) {
                        complete(); return true
                    }
                    return false
                } else if (!resting && playedFullLoop && holdLeft <= 0f && !walking) {
                    if (sgs.outSeg != null) {
                        // 循环满一遍 → 进 out 段
                        segStartMs = nowMs
                        phase = SegPhase.OUT
                        playName = "${sgs.action}@out"
                        frameIndex = 0
                    } else {
                        complete(); return true
                    }
                } else return false
            }
            SegPhase.OUT -> {
                frameIndex = (elapsed * fps / 1000L).toInt()
                if (frameIndex >= pack.names.size) {
                    complete(); return true
                }
                return false
            }
        }
        // Reached only after an in→loop or loop→out switch.
        return true
    }

    /** 累计 hold 时间（Composable 帧循环里传 frameDt）。 */
    fun tickHold(dt: Float) {
        // It can overshoot below zero by one dt, and that still counts as spent.
        if (holdLeft > 0f) holdLeft -= dt
    }
}
