/*
 * Tracks one pointer gesture for the desk pet, from the first down until every finger lifts. It
 * first decides whether the press lands on the pet and not on a visible top-level widget or a
 * notification bubble. It then loops over pointer events and turns them into PetController calls:
 * a long-press hold (start, move, end), a drag past touch slop (grab, drag, drop), or a two-finger
 * pinch that fires onFormPinch at most once. A plain tap with no drag, hold or pinch writes the
 * shared tap time and position, and a second tap within 350 ms calls onDoubleTap instead.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotificationHub
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.pet.PetController

/**
 * 桌寵觸控：輕點、雙擊、長按、拖曳與兩指捏合。
 */
internal suspend fun AwaitPointerEventScope.handlePetTouch(
    inputActive: Boolean,
    petController: PetController,
    viewport: MutableState<ViewportState>,
    view: View,
    density: Density,
    editMode: MutableState<Boolean>,
    widgets: MutableState<List<WidgetData>>,
    notifications: Map<String, List<NotifyMessage>>,
    lastPetTapMs: MutableState<Long>,
    petPendingTapMs: MutableState<Long>,
    petPendingTapPos: MutableState<Offset>
) {
    // The down is read on the Initial pass even if already consumed, so the pet sees it before
    // child handlers; when input is inactive or edit mode is on, the gesture ends without
    // consuming anything.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!inputActive || editMode.value) return
    val p0 = down.position
    // Rect.Zero means no hit rect is set yet; the rect check runs before hitTest and can rule out
    // a press early.
    val hitPet =
        petController.hitRect.value != Rect.Zero &&
            petController.hitRect.value.contains(p0) &&
            petController.hitTest(p0) != null
    val vp = viewport.value
    val cx = view.width / 2f
    val cy = view.height / 2f
    val pxPerDp = with(density) { 1.dp.toPx() }
    val widgetsAtDown = widgets.value.filter { it.parentShapeId == null }
    val visibleWidgetsAtDown = widgetsAtDown.filter { data ->
        widgetDailyVisible(notifications, data)
    }
    // Pinned widgets use view-ratio positions and dp sizes, while unpinned ones map world to
    // screen and scale by the viewport; e.g. a pinned widget at ratio 0.5 in a 1080 px view with
    // width 100 dp at 2.75 px/dp covers x from 540 to 815.
    val overWidget = visibleWidgetsAtDown.any { data ->
        val sp =
            if (data.pinned) Offset(data.pinXRatio * view.width, data.pinYRatio * view.height)
            else worldToScreen(vp, Offset(data.x, data.y), Offset(cx, cy))
        val sw =
            when {
                !data.pinned -> (if (data.isStatusBarShape) view.width.toFloat() else data.width) * vp.scale
                data.isStatusBarShape -> view.width.toFloat()
                else -> data.width * pxPerDp
            }
        val sh = if (data.pinned) (data.height * pxPerDp) else (data.height * vp.scale)
        p0.x >= sp.x && p0.x <= sp.x + sw && p0.y >= sp.y && p0.y <= sp.y + sh
    }
    val bubbleRects = NotificationHub.bubbleRects.value
    val overBubble = bubbleRects.values.any { it.contains(p0) }
    val pressOnPet = hitPet && !overWidget && !overBubble
    var pinchStartDist = 0f
    var petDragDistance = 0f
    var petGrabbed = false
    var pinching = false
    var pinchActed = false
    var lastPetPos = p0
    var holding = false
    val longPressMs = viewConfiguration.longPressTimeoutMillis
    if (pressOnPet) down.consume()
    var petPinch = false // 是否已成立過命中桌寵的兩指捏合
    var pointerCount = 1 // 目前按下指數
    while (true) {
        // While holding, every pressed change is consumed and only the first finger's position is
        // forwarded; the hold ends when no pointer is pressed.
        if (holding) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            ev.changes.forEach { if (it.pressed) it.consume() }
            if (ev.changes.none { it.pressed }) {
                petController.onHoldEnd(lastPetPos); break
            }
            ev.changes.firstOrNull { it.id == down.id }?.let {
                lastPetPos = it.position
                petController.onHoldMove(it.position)
            }
            continue
        }
        // The long-press timer runs only while a pet press is not yet grabbed or pinching; a null
        // event means longPressMs passed with no input.
        val ev: PointerEvent? =
            if (pressOnPet && !petGrabbed && !pinching) {
                // 等待長按逾時；逾時即視為長按。
                try {
                    withTimeout(longPressMs) {
                        awaitPointerEvent(PointerEventPass.Initial)
                    }
                } catch (e: PointerEventTimeoutCancellationException) {
                    null
                }
            } else {
                awaitPointerEvent(PointerEventPass.Initial)
            }
        if (ev == null) {
            // A hold starts only when one finger is down.
            if (pointerCount == 1) { petController.onHoldStart(down.position); holding = true }
            continue
        }
        val pressed = ev.changes.filter { it.pressed }
        pointerCount = pressed.size
        if (pinching) {
            // 捏合中：一律吞掉事件。
            if (pressed.isNotEmpty()) {
                // The threshold is 20% of the start distance with a 28 px floor; e.g. starting at
                // 200 px, spreading to 240 px calls onFormPinch(true) and closing to 160 px calls
                // onFormPinch(false).
                if (!pinchActed && pressed.size >= 2) {
                    val d = (pressed[0].position - pressed[1].position).getDistance()
                    val th = maxOf(pinchStartDist * 0.20f, 28f)
                    if (d - pinchStartDist >= th) {
                        petController.onFormPinch(true); pinchActed = true
                    } else if (pinchStartDist - d >= th) {
                        petController.onFormPinch(false); pinchActed = true
                    }
                }
                ev.changes.forEach { it.consume() }
            } else break
        } else {
            // A press that missed the pet can still start a pinch if any pressed finger hits the
            // pet, but only once per gesture; otherwise it returns with the events unconsumed.
            if (pressed.size >= 2 && !petGrabbed) {
                if (!pressOnPet) {
                    if (petPinch) return
                    if (pressed.none { petController.hitTest(it.position) != null }) return
                    petPinch = true
                }
                pinchStartDist = (pressed[0].position - pressed[1].position).getDistance()
                pinching = true
                ev.changes.forEach { it.consume() }
            } else if (pressed.isEmpty()) {
                if (!pressOnPet) return
                break
            } else {
                val ch = ev.changes.firstOrNull { it.id == down.id }
                // If the first finger is gone or lifted, a pet press ends the loop; other presses
                // keep waiting.
                if (ch == null || ch.changedToUp()) {
                    if (pressOnPet) break
                } else {
                    val delta = ch.positionChange()
                    if (pressOnPet && !petGrabbed) {
                        // Path length, not net displacement, is added up, so small back-and-forth
                        // moves also count toward touchSlop.
                        petDragDistance += delta.getDistance()
                        if (petDragDistance > viewConfiguration.touchSlop) {
                            petGrabbed = true; petController.onGrab()
                        }
                    }
                    if (petGrabbed) { ch.consume(); petController.onDragBy(delta.x, delta.y) }
                }
            }
        }
    }
    if (petGrabbed)
        petController.onDrop()
    else if (pressOnPet && !pinching && !holding) {
        val now = System.currentTimeMillis()
        // Both stored times are reset to 0 after a double tap, so a third quick tap counts as a
        // new first tap.
        if (now - lastPetTapMs.value < 350L) {
            // 快速第二下 = 雙擊
            lastPetTapMs.value = 0L
            petPendingTapMs.value = 0L
            petController.onDoubleTap()
        } else {
            // 第一下輕點：先記下時間與位置
            lastPetTapMs.value = now
            petPendingTapPos.value = p0
            petPendingTapMs.value = now
        }
    }
}
