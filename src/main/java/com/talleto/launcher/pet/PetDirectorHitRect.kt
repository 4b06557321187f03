/*
 * Derives the pet's tappable screen rectangle from its pose and stores it in the controller's
 * hitRect state, zeroing it while busy, grabbed, invisible or unplaced.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.unit.IntSize

/** 更新宠物的可点击命中框（屏幕坐标）。 */
fun updateHitRect(controller: PetController, pose: PetPose, busy: Boolean, canvasPx: IntSize) {
    if (busy || pose.grabbed) {
        if (controller.hitRect.value != Rect.Zero) controller.hitRect.value = Rect.Zero
        return
    }
    val W = canvasPx.width.toFloat()
    val H = canvasPx.height.toFloat()
    if (W <= 0f || H <= 0f) return // 画布未就绪：保持命中框不变。
    val scale = pose.currentH
    val feet = pose.feetScreen
    if (scale <= 0f || feet.isUnspecified) {
        // 宠物不可见或尚无位置 → 命中框清零。
        if (controller.hitRect.value != Rect.Zero) controller.hitRect.value = Rect.Zero
        return
    }
    // Half-width is in height units: imgAspect 0.8 gives 0.4, so scale 200 spans 80 px on each
    // side of the feet, with the top 220 px above them; tiny or zero aspects fall back to 0.34.
    val halfW = if (pose.imgAspect > 0.01f) pose.imgAspect * 0.5f else 0.34f
    val left = feet.x - halfW * scale
    val top = feet.y - 1.1f * scale
    val right = feet.x + scale * halfW
    // The bottom reaches 20 px below the feet but never past the canvas height.
    val bottom = minOf(H, feet.y + 20f)
    val newRect = Rect(left, top, right, bottom)
    // 仅在左/上边位移超过 1 px 时才写入 State。
    val old = controller.hitRect.value
    if (kotlin.math.abs(newRect.left - old.left) > 1f || kotlin.math.abs(newRect.top - old.top) > 1f) {
        controller.hitRect.value = newRect
    }
}
