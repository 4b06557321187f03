/*
 * Moves a pet each frame: walking and wander-point choice in world mode, target points for widget
 * actions, drag handling, and the per-frame screen anchor for its feet. Every function reads or
 * changes a shared PetPose (wx, wy, bigX, currentH, feetScreen) in place. Conversions between
 * world and screen go through the viewport, with the canvas center as the origin. applyAnchors
 * turns pose state into feetScreen, and unfreezeToWorld copies feetScreen back into wx/wy.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.unit.IntSize
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.canvas.screenToWorld
import com.talleto.launcher.canvas.worldToScreen
import kotlin.math.sqrt
import kotlin.random.Random

// ═══════════════════════════════════════════════════════════════════
// ★ 运动数学（纯函数区）
//
// 世界坐标 / 屏幕像素之间的换算、逐帧步进、漫游选点、部件落点、拖拽与锚点。
//
// ★ 导航提示 ★
// • stepWalk() / pickWanderTarget()——世界模式的步进 + 选点（世界模式专用）
// • applyAnchors() / unfreezeToWorld()——world↔screen↔大屏像素换算 + 弹簧转点
// • widgetSpot()——部件动作的目标接触点
// ═══════════════════════════════════════════════════════════════════

// ─── 世界模式移动（逐帧步进 + 选下一个漫游点）─────────────────────────

/** 朝 (targetWx,targetWy) 走 speed*dt 且不越过目标；朝向跟 dx。返回是否已到达（阈值 10）。 */
internal fun stepWalk(
    pose: PetPose,
    targetWx: Float, targetWy: Float,
    speed: Float, dt: Float,
): Boolean {
    val dx = targetWx - pose.wx
    val dy = targetWy - pose.wy
    val dist = sqrt(dx * dx + dy * dy)
    // Within 10 units it returns true without moving or turning, which also keeps dist away from
    // zero before the division below.
    if (dist < 10f) return true        // 到达
    // Example: speed 800 and dt 0.016 give 12.8, but with dist 11 the step is 11, so the pet lands
    // exactly on the target.
    val step = minOf(speed * dt, dist)  // 每帧不超过剩余距离——绝不越过目标
    pose.wx += dx / dist * step
    pose.wy += dy / dist * step
    updateFacing(pose, dx)
    return false
}

/** 选下一个漫游点：已在可视区内就就地小挪，否则在可视区内随机选一个点。 */
internal fun pickWanderTarget(
    pose: PetPose,
    vp: ViewportState, w: Float, h: Float,
): Pair<Float, Float> {
    // Screen-pixel margins are divided by scale so they stay the same on screen; at scale 2, 90 px
    // is 45 world units inside the visible half-width w/2/scale.
    val marginX = 90f / vp.scale
    val minX = vp.centerX - w / 2f / vp.scale + marginX
    val maxX = vp.centerX + w / 2f / vp.scale - marginX
    // 上下各留 130 屏幕像素边距，换算成世界单位
    val marginY = 130f / vp.scale
    val minY = vp.centerY - h / 2f / vp.scale + marginY
    val maxY = vp.centerY + h / 2f / vp.scale - marginY
    val isInside = pose.wx in minX..maxX && pose.wy in minY..maxY
    // Horizontal jitter has a random sign and a size of 160..400 units.
    val jDx = (Random.nextFloat() * 2f - 1f) * (160f + Random.nextFloat() * 240f)
    return if (isInside) {
        val nx = (pose.wx + jDx).coerceIn(minX, maxX)
        // 就地太近（<60）改走镜像另一侧
        val safeNx = if (kotlin.math.abs(nx - pose.wx) >= 60f) nx
                     else (pose.wx - jDx).coerceIn(minX, maxX)
        // Vertical jitter is much smaller, up to about ±66 units.
        val jDy = (Random.nextFloat() * 2f - 1f) * (26f + Random.nextFloat() * 40f)
        Pair(safeNx, (pose.wy + jDy).coerceIn(minY, maxY))
    } else {
        // Off-screen pets are sent to the central 15%..85% of the width and 30%..85% of the
        // height.
        val gtx = minX + (maxX - minX) * (0.15f + Random.nextFloat() * 0.7f)
        val gty = minY + (maxY - minY) * (0.30f + Random.nextFloat() * 0.55f)
        Pair(gtx, gty)
    }
}

/** 玩耍时段间隔（活力 0 长/2 短，带随机）。 */
internal fun playInterval(activity: Int): Float = when (activity.coerceIn(0, 2)) {
    // Activity is clamped, so values below 0 act as 0 and above 2 act as 2; the ranges are
    // 240..420, 90..180 and 40..80.
    0 -> 240f + Random.nextFloat() * 180f
    1 -> 90f + Random.nextFloat() * 90f
    else -> 40f + Random.nextFloat() * 40f
}

/** 玩耍时段时长（活力 0 短/2 长）。 */
internal fun playDuration(activity: Int): Float = when (activity.coerceIn(0, 2)) {
    // Ranges are 18..30, 28..48 and 40..65, so a more active pet plays longer and more often.
    0 -> 18f + Random.nextFloat() * 12f
    1 -> 28f + Random.nextFloat() * 20f
    else -> 40f + Random.nextFloat() * 25f
}

// ─── 部件模式换算 ────────────────────────────────────────────────────

/** 部件像素矩形 + 动作 + 视口 → 世界坐标目标点（接触点/吊点/坐上去的点/躺平点）及朝向。
 *  null = 落点出屏 / 该动作放不下。
 *  [pushStandoffPx]（像素）= 推/扔/砸类动作额外的离身距离。 */
internal fun widgetSpot(
    rect: Rect, act: WidgetAct,
    vp: ViewportState, canvasPx: IntSize, profile: PetProfile, petAspect: Float,
    pushStandoffPx: Float = 0f,
): WidgetSpot? {
    // Size is floored at 1 px so the center and edge tests stay defined for an empty canvas.
    val w = canvasPx.width.coerceAtLeast(1).toFloat()
    val h = canvasPx.height.coerceAtLeast(1).toFloat()
    val B = profile.bodyH
    val halfW = B * petAspect.coerceAtLeast(0.3f) * 0.5f   // 身宽一半
    var targetX = 0f; var targetY = 0f
    var dir = 1f
    when (act) {
        WidgetAct.PUSH, WidgetAct.THROW,
        WidgetAct.BEAR_THROW, WidgetAct.SHOE_SMASH -> {
            val reach = halfW * 0.75f
            // The test uses a 14 px margin but the pet stands 12 px out, so a chosen right-side
            // spot keeps at least 2 px inside the canvas.
            val onRight = rect.right + reach + 14f + pushStandoffPx < w   // 右侧放得下就站右边、脸朝 -x
            dir = if (onRight) -1f else 1f
            targetX = if (onRight) rect.right + reach + 12f + pushStandoffPx
                      else rect.left - reach - 12f - pushStandoffPx
            // Y may go below the canvas bottom by up to 0.9 body heights.
            targetY = (rect.center.y + profile.handH * B).coerceAtMost(B * 0.9f + h)
        }
        WidgetAct.LIFT -> {                        // 拎——接触点在部件中心 = 吊点
            val e = B * petAspect.coerceAtLeast(0.3f) * 0.55f
            // LIFT faces +x only when the left side is cramped and the right side fits; otherwise
            // it faces -x.
            dir = if (rect.center.x - e - halfW * 0.5f <= 0 &&
                rect.center.x + e + halfW * 0.5f < w) 1f else -1f
            targetX = rect.center.x; targetY = (rect.center.y + B * 0.15f).coerceAtMost(B * 0.9f + h)
        }
        WidgetAct.SIT_BY -> {
            val reach = halfW * 1.5f
            val onRight = rect.right + reach + 14f < w
            dir = if (onRight) -1f else 1f
            targetX = if (onRight) rect.right + reach + 10f else rect.left - reach - 10f
            targetY = (rect.bottom - 6f).coerceAtMost(h - 8f)
        }
        WidgetAct.SIT_ON -> { targetX = rect.center.x; targetY = rect.top + B * 0.42f; dir = -1f }
        WidgetAct.NAP -> {
            val reach = halfW * 0.9f
            // NAP only uses the widget's left side and gives up when that would cross x = 0.
            if (rect.left - reach - 10f < 0) return null      // 左侧放不下
            dir = -1f; targetX = rect.left - reach - 10f; targetY = (rect.bottom - 6f).coerceAtMost(h - 8f)
        }
    }
    // A spot is rejected once its center is more than half a body width past either edge.
    if (targetX < -halfW || targetX > w + halfW) return null
    return WidgetSpot(screenToWorld(vp, Offset(targetX, targetY), Offset(w / 2f, h / 2f)), dir)
}

// ─── 拖拽 / 锚点换算 ────────────────────────────────────────────────

/** 拖拽位移 → 两态各自的坐标。小屏改世界坐标并解冻；大屏改 bigX（夹在 0.06..0.94）。 */
internal fun applyDrag(
    pose: PetPose, smallForm: Boolean, dx: Float, dy: Float, canvasW: Float,
    vp: ViewportState, unfreeze: () -> Unit,
) {
    if (smallForm) {
        // Drag deltas are screen pixels, so dividing by scale gives world units; in big form they
        // instead shift bigX as a fraction of width.
        pose.wx += dx / vp.scale
        pose.wy += dy / vp.scale
        unfreeze()   // 世界模式拖拽时解除冻结
    } else pose.bigX = (pose.bigX + dx / canvasW).coerceIn(0.06f, 0.94f)
}

/** 每帧换算脚下屏幕锚点 + currentH 插值 + 弹簧转点。
 *  冻结 / 大屏 / 世界跟随三态判定、height 按 sizeT 插值、弹簧转点到锚点。
 *  [profile] = 换算所用的形态档；[grabLiftPx] = 大屏被拎起时脚悬空的上浮像素。 */
internal fun applyAnchors(
    pose: PetPose, frozenScreen: Offset?, smallForm: Boolean,
    vp: ViewportState, canvasPx: IntSize,
    profile: PetProfile = PetProfile("default"),
    grabLiftPx: Float = 0f,
) {
    val cw = canvasPx.width.coerceAtLeast(1).toFloat(); val ch = canvasPx.height.coerceAtLeast(1).toFloat()
    val bH = profile.bigH * ch
    // Example: smallH 120, bigH 0.4, ch 2000 give bH 800; sizeT 0.5 gives 460.
    pose.currentH = profile.smallH + (bH - profile.smallH) * pose.sizeT
    // 目标锚点。frozenScreen 优先，其次大屏底边，最后是世界坐标换算到屏幕。
    val anchor = frozenScreen ?:
        if (!smallForm) Offset(pose.bigX * cw, ch - 4f - if (pose.grabbed) grabLiftPx else 0f)
        else worldToScreen(vp, Offset(pose.wx, pose.wy), Offset(cw / 2f, ch / 2f))
    // 弹簧追锚点的速率：拖拽中 / 冻结 / 平时
    val rate = when {
        // Rates are fed to damp with a fixed 0.016 step, so catch-up per call does not follow the
        // real frame time.
        pose.grabbed ->
            18f
        frozenScreen != null ->
            10f
        else ->
            40f
    }
    // 首帧直接落到锚点，之后弹簧追随
    pose.feetScreen = if (pose.feetScreen.isUnspecified) anchor
    else Offset(
        damp(pose.feetScreen.x, anchor.x, rate, 0.016f),
        damp(pose.feetScreen.y, anchor.y, rate, 0.016f),
    )
}

/** 把当前脚下屏幕位置换算回世界坐标（wx, wy）；屏幕位置未定时不动。 */
internal fun unfreezeToWorld(pose: PetPose, vp: ViewportState, canvasPx: IntSize) {
    // Before the first applyAnchors there is no screen position to convert.
    if (pose.feetScreen.isUnspecified) return
    val cw = canvasPx.width.coerceAtLeast(1).toFloat(); val ch = canvasPx.height.coerceAtLeast(1).toFloat()
    // Uses the same canvas-center origin as applyAnchors, so the world point matches the anchor
    // math.
    val o = screenToWorld(vp, pose.feetScreen, Offset(cw / 2f, ch / 2f))
    pose.wx = o.x; pose.wy = o.y
}
