/*
 * Turns a long press on empty canvas space into an edit-mode rubber-band selection. Each gesture
 * maps the down point to world coordinates around the view centre and gives up if it lands on a
 * top-level widget or, outside edit mode, on the pet body. A completed ring long press then makes
 * this loop own the pointer until lift, rewriting `marquee` and `marqueeHits` on every move. On
 * lift both are cleared and the hit count decides between batch selection, single selection or
 * nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import android.view.HapticFeedbackConstants
import android.view.View
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.pet.PetController
import kotlin.math.max
import kotlin.math.min

/**
 * 画布空白处的长按 + 框选（marquee）手势。
 *
 * 按下点若落在某个顶层组件上，或（非编辑模式下）落在宠物身体上，则放弃本次手势；
 * 否则等待带进度圈的长按，长按完成后震动反馈、进入编辑模式，并以按下点为起点开始框选，
 * 拖动过程中实时更新 `marquee` 与 `marqueeHits`。
 * 抬指后按命中数分流：≥2 → `batchSelectedIds` + 清单选 + 关属性面板；1 → `selectedId`；0 无动作。
 *
 * @param inputActive 为 false 时不处理任何手势。
 * @param viewport 用于把屏幕坐标换算为世界坐标。
 * @param petController 提供宠物身体的命中矩形与命中测试。
 * @param ringState 长按进度圈状态。
 * @param view 长按完成时做触觉反馈。
 * @param widgets 画布上的组件，用于判定按下点与框选命中。
 * @param editMode 长按完成后置为 true。
 * @param marquee 当前框选矩形（世界坐标），结束时置空。
 * @param marqueeHits 当前框选命中的组件 id，结束时清空。
 * @param batchSelectedIds 命中 ≥2 时写入。
 * @param selectedId 命中 1 个时写入，命中 ≥2 时清空。
 * @param selectedDockItem 命中 ≥2 时清空。
 * @param propertyOpen 命中 ≥2 时关闭。
 */
internal suspend fun PointerInputScope.canvasGridGestures(
    inputActive: Boolean,
    viewport: MutableState<ViewportState>,
    petController: PetController,
    ringState: LongPressRingState,
    view: View,
    widgets: MutableState<List<WidgetData>>,
    editMode: MutableState<Boolean>,
    marquee: MutableState<MarqueeRect?>,
    marqueeHits: MutableState<Set<String>>,
    batchSelectedIds: MutableState<Set<String>>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
) {
    // Checked once on entry, so a later change to this flag does not stop a loop that is already
    // running.
    if (!inputActive) return
    val touchSlop = viewConfiguration.touchSlop
    fun toWorld(o: Offset, c: Offset): Offset = screenToWorld(viewport.value, o, c)
    // Only top-level widgets (null `parentShapeId`) can be hit, and the overlap test is strict, so
    // a widget that merely touches the rectangle's edge is not selected.
    fun hitsOf(r: MarqueeRect): Set<String> {
        // Sorting the corners lets the drag go in any direction; for example, start (100,100) and
        // end (40,60) give l=40, t=60, right=100, bot=100.
        val l = min(r.start.x, r.end.x); val t = min(r.start.y, r.end.y)
        val right = max(r.start.x, r.end.x); val bot = max(r.start.y, r.end.y)
        return widgets.value.filter { it.parentShapeId == null && it.x < right && (it.x + it.width) > l && it.y < bot && (it.y + it.height) > t }.map { it.id }.toSet()
    }
    // 长按空白处：进入编辑模式并开始框选。
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // The view centre is the pivot for `screenToWorld`; it is recomputed for each gesture, so
        // size changes are picked up.
        val c = Offset(size.width / 2f, size.height / 2f)
        val w0 = screenToWorld(viewport.value, down.position, c)
        // The ranges are inclusive here, so a press exactly on a widget's border counts as on the
        // widget, unlike the strict test in `hitsOf`.
        val onBlank = widgets.value.none { it.parentShapeId == null && w0.x in it.x..(it.x + it.width) && w0.y in it.y..(it.y + it.height) }
        if (!onBlank) return@awaitEachGesture
        // 非编辑模式下按在宠物身体上时不处理。
        val onPetBody = !editMode.value &&
            petController.hitRect.value.let { it != Rect.Zero && it.contains(down.position) } &&
            petController.hitTest(down.position) != null
        // This test uses the raw screen position, not `w0`, and the cheap rectangle check runs
        // before `hitTest`.
        if (onPetBody) return@awaitEachGesture
        // Any result other than Completed ends the gesture before edit mode or any selection is
        // touched.
        if (awaitLongPressOrCancellationWithRing(down, ringState, { worldPoint -> worldPoint }, touchSlop) != LongPressRingResult.Completed) {
            return@awaitEachGesture
        }
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // 橡皮框起行：进编辑模式，并以长按点为起点实时跟随拖动。
        if (!editMode.value) editMode.value = true
        // The rectangle starts with zero size at the press point, and hits are only computed on
        // move events, so lifting without a drag selects nothing.
        marquee.value = MarqueeRect(w0, w0)
        while (true) {
            val event = awaitPointerEvent()
            // Only the finger that started the gesture drives the rectangle, and the loop ends if
            // that finger disappears from an event.
            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) break
            event.changes.forEach { it.consume() }
            // `toWorld` reads `viewport.value` again on each event, so the end point follows any
            // viewport change made during the drag.
            marquee.value?.let { mq -> marquee.value = mq.copy(end = toWorld(ch.position, c)) }
            marquee.value?.let { mq -> marqueeHits.value = hitsOf(mq) }
        }
        // The hits must be read before the states are cleared, because clearing resets them.
        val finalHits = marqueeHits.value; marquee.value = null; marqueeHits.value = emptySet()
        // A single hit only sets `selectedId`; it leaves `batchSelectedIds`, the dock selection
        // and the property panel unchanged.
        if (finalHits.size >= 2) { batchSelectedIds.value = finalHits; selectedId.value = null; selectedDockItem.value = null; propertyOpen.value = false }
        else if (finalHits.size == 1) selectedId.value = finalHits.first()
    }
}
