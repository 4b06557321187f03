/*
 * Per-frame callback for the pet: it turns frame timestamps into a clamped time step, counts
 * frames and hands both to petFrame. lastNanos and frame are Ref holders that must outlive each
 * call, so the caller owns them and passes the same ones every frame.
 */
package com.talleto.launcher.pet

import android.content.Context
import androidx.compose.runtime.State
import com.talleto.launcher.canvas.ViewportState
import kotlin.jvm.internal.Ref

internal class PetFrameTick(
    private val lastNanos: Ref.LongRef,
    private val context: Context,
    private val frame: Ref.IntRef,
    private val director: PetDirector,
    private val pose: PetPose,
    private val viewport: State<ViewportState>,
    private val engine: PetEngine,
    private val controller: PetController,
    private val currentActivityState: State<Int>,
    private val currentEditModeState: State<Boolean>,
) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
                    // The first call only records a baseline, since there is no earlier time to
                    // measure dt against.
                    if (lastNanos.element == 0L) {
                        lastNanos.element = frameTimeNanos
                        return
                    }
                    // Seconds since the last frame, clamped to 0–0.05, so a 0.5 s pause advances
                    // the pet by only 0.05 s.
                    val dt = ((frameTimeNanos - lastNanos.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
                    lastNanos.element = frameTimeNanos
                    frame.element++
                    petFrame(context, director, pose, viewport, engine, controller, currentActivityState, currentEditModeState, dt, frame.element)
    }
}

/** 一帧：只有引擎宿主推进导演（静止时隔帧推进，dt×2 补偿），每帧更新命中区域。 */
internal fun petFrame(
    context: Context,
    director: PetDirector,
    pose: PetPose,
    viewport: State<ViewportState>,
    engine: PetEngine,
    controller: PetController,
    currentActivityState: State<Int>,
    currentEditModeState: State<Boolean>,
    dt: Float,
    frameNo: Int,
) {
    // Only the engine host drives the director and updates the hit area; other instances skip the
    // frame.
    if (!PetEngineHolder.isHost(context)) return
    val settled = !director.smallForm && director.actor.resting && !pose.grabbed
    // When settled, the director runs only on even frames with doubled dt, so two 16 ms frames
    // become one 32 ms tick.
    if (!settled || frameNo % 2 == 0) {
        director.tick(dt * if (settled) 2f else 1f, currentActivityState.value, currentEditModeState.value, viewport.value, engine.canvasPx)
    }
    updateHitRect(controller, pose, director.busy, engine.canvasPx)
}
