package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.ShapeChildHost
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// Sizes and positions one pinned widget, tracks its drag offset and layout
// coordinates, and renders it through DockItemView.
@Composable
private fun PinnedWidgetView(
    data: WidgetData,
    editMode: Boolean,
    selected: Boolean,
    batchSelected: Boolean = false,
    ringState: LongPressRingState?,
    launching: Boolean,
    onLaunchFinished: (String) -> Unit,
    screenW: Float,
    screenH: Float,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onMove: (Float, Float) -> Unit,
    worldHitIdAt: (Offset) -> String = { "" },
    onWorldItemTap: (String) -> Unit = {},
    onWorldItemLongPress: (String) -> Unit = {},
    onWorldItemDragStart: (String) -> Unit = {},
    onWorldItemDragBy: (Offset) -> Unit = {},
    onWorldItemDragEnd: () -> Unit = {},
    shapeChildren: List<WidgetData> = emptyList(),
    childHost: ShapeChildHost? = null,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    // Keyed by data.id so a different widget placed in this slot does not inherit an in-progress
    // offset.
    var liveOffset by remember(data.id) { mutableStateOf(Offset.Zero) }
    var isDragging by remember { mutableStateOf(false) }
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The gesture coroutine restarts only when editMode or data changes, so these wrappers let it
    // call the latest lambdas and child list instead of stale ones.
    val latestWorldHitIdAt by rememberUpdatedState(worldHitIdAt)
    val latestShapeChildren by rememberUpdatedState(shapeChildren)
    val latestWorldItemDragStart by rememberUpdatedState(onWorldItemDragStart)
    val latestWorldItemDragBy by rememberUpdatedState(onWorldItemDragBy)
    val latestWorldItemDragEnd by rememberUpdatedState(onWorldItemDragEnd)
    val latestWorldItemTap by rememberUpdatedState(onWorldItemTap)
    val latestWorldItemLongPress by rememberUpdatedState(onWorldItemLongPress)

    val isStatusShape = data.isStatusBarShape
    // Widget sizes are stored in pixels; status-bar shapes span the full screen width.
    val widthDp = with(density) { (if (isStatusShape) screenW else data.width.coerceAtLeast(24f)).toDp() }
    val heightDp = with(density) { data.height.coerceAtLeast(24f).toDp() }
    // Converted back from dp so the clamp uses the same size the Box is laid out with.
    val widthPx = with(density) { widthDp.toPx() }
    val heightPx = with(density) { heightDp.toPx() }
    // Status-bar shapes stay at x = 0 and only move vertically.
    val pinPx = Offset(
        x = if (isStatusShape) 0f else data.pinXRatio * screenW,
        y = data.pinYRatio * screenH,
    )
    val displayPos = pinPx + liveOffset

    Box(
        modifier = Modifier
            .offset { IntOffset(displayPos.x.roundToInt(), displayPos.y.roundToInt()) }
            .size(widthDp, heightDp)
            .onGloballyPositioned { coords = it }
            .then(
                if (isDragging && !isStatusShape) {
                    Modifier.graphicsLayer {
                        scaleX = 1.04f
                        scaleY = 1.04f
                    }
                } else {
                    Modifier
                }
            )
            .pointerInput(editMode, data) {
                if (editMode) {
                    // A drag that starts on a child shape is forwarded to the world
                    // callbacks; otherwise the widget itself follows the finger.
                    awaitEachGesture {
                        // Before the first layout, coords is null and the position is estimated
                        // from pinPx.
                        fun toWorld(local: Offset): Offset = coords?.localToRoot(local) ?: (pinPx + local)

                        // requireUnconsumed = false so a down already consumed by DockItemView
                        // still starts this gesture.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val hitId = latestWorldHitIdAt(toWorld(down.position))
                        // Only an id among this widget's own shape children counts; an empty id
                        // means nothing was hit.
                        val childId = hitId.takeIf { id ->
                            id.isNotEmpty() && latestShapeChildren.any { it.id == id }
                        }
                        var totalDrag = Offset.Zero
                        var started = false
                        do {
                            val event = awaitPointerEvent()
                            // Ends the gesture once the original pointer is no longer reported.
                            val c = event.changes.firstOrNull { it.id == down.id } ?: break
                            val delta = c.positionChange()
                            totalDrag += delta
                            // Movement under touchSlop is not treated as a drag, so nothing is
                            // consumed and taps still reach DockItemView.
                            if (!started && totalDrag.getDistance() > viewConfiguration.touchSlop) {
                                started = true
                                isDragging = true
                                if (!isStatusShape) {
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                }
                                if (childId != null) {
                                    latestWorldItemDragStart(childId)
                                }
                            }
                            if (started) {
                                if (childId != null) {
                                    latestWorldItemDragBy(delta)
                                } else {
                                    // Keep the widget inside the screen bounds.
                                    val next = liveOffset + delta
                                    // Clamp keeps displayPos within [0, screen − size] on each
                                    // axis. With screenW 1080, width 200 and pinPx.x 540, x stays
                                    // in [−540, 340]. The coerceAtLeast stops the upper bound from
                                    // falling below the lower one when the widget is larger than
                                    // the screen, which would make coerceIn throw.
                                    liveOffset = Offset(
                                        x = if (isStatusShape) 0f else next.x.coerceIn(
                                            -pinPx.x,
                                            (screenW - widthPx - pinPx.x).coerceAtLeast(-pinPx.x),
                                        ),
                                        y = next.y.coerceIn(
                                            -pinPx.y,
                                            (screenH - heightPx - pinPx.y).coerceAtLeast(-pinPx.y),
                                        ),
                                    )
                                }
                                c.consume()
                            }
                        } while (event.changes.any { it.pressed })
                        if (started) {
                            if (childId != null) {
                                latestWorldItemDragEnd()
                            } else if (liveOffset != Offset.Zero) {
                                onMove(liveOffset.x, liveOffset.y)
                                liveOffset = Offset.Zero
                            }
                        }
                        // Reset on every gesture end, including plain taps, so the scale-up never
                        // sticks.
                        isDragging = false
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        DockItemView(
            data = data,
            editMode = editMode,
            selected = selected || (batchSelected && editMode),
            ringState = ringState,
            launching = launching,
            overrideWidthDp = widthDp,
            overrideHeightDp = heightDp,
            onLaunchFinished = onLaunchFinished,
            onTapCallback = onTap,
            onLongPressCallback = onLongPress,
            worldHitIdAt = { p -> latestWorldHitIdAt(p) },
            onWorldItemTap = { id -> latestWorldItemTap(id) },
            onWorldItemLongPress = { id -> latestWorldItemLongPress(id) },
            shapeChildren = shapeChildren,
            childHost = childHost,
        )
    }
}
