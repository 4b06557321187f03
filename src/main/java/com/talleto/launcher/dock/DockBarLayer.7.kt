package com.talleto.launcher.dock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.canvas.detectTapGesturesWithRing
import com.talleto.launcher.canvas.emphasizedEasing
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.ShapeChildHost

// One dock item: press scale, launch animation, coordinate tracking and tap handling.
@Composable
private fun DockItemView(
    data: WidgetData,
    editMode: Boolean,
    selected: Boolean,
    ringState: LongPressRingState,
    launching: Boolean,
    bitmapWidth: Dp,
    bitmapHeight: Dp,
    onLaunchFinished: (String) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    worldHitIdAt: (Offset) -> String? = { null },
    onWorldItemTap: (String) -> Unit = {},
    onWorldItemLongPress: (String) -> Unit = {},
    shapeChildren: List<WidgetData> = emptyList(),
    childHost: ShapeChildHost? = null
) {
    var pos by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val view = LocalView.current
    var startResolvedId by remember { mutableStateOf<String?>(null) }
    // The tap detector below restarts only when editMode or data.id change, so these holders let
    // it call the latest lambdas without restarting gesture detection.
    val latestWorldHit = rememberUpdatedState(worldHitIdAt)
    val latestWorldTap = rememberUpdatedState(onWorldItemTap)
    val latestWorldLongPress = rememberUpdatedState(onWorldItemLongPress)
    val launchProgress = remember { Animatable(0f) }

    // If launching turns false mid-animation the effect is cancelled, so onLaunchFinished fires
    // only after the full 320 ms animation completes.
    LaunchedEffect(launching) {
        if (launching) {
            launchProgress.animateTo(1f, tween(320, easing = emphasizedEasing))
            onLaunchFinished(data.id)
        } else if (launchProgress.value > 0f) {
            launchProgress.snapTo(0f)
        }
    }

    var pressed by remember { mutableStateOf(false) }
    var tapStartedInDockChild by remember { mutableStateOf(false) }
    var tapStartedInTaskbarIcon by remember { mutableStateOf(false) }

    // Status bar shapes keep their size while pressed.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && !data.isStatusBarShape) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 900f),
        label = "dockPressScale"
    )
    Box(
        Modifier
            .size(bitmapWidth, bitmapHeight)
            .onGloballyPositioned { pos = it }
            .graphicsLayer {
                val progress = launchProgress.value
                // The launch grows and fades the item; at full progress a pressed item scales to
                // 0.96 × 1.45 ≈ 1.39 with alpha 0.
                val scale = pressScale * (1f + 0.45f * progress)
                scaleX = scale
                scaleY = scale
                alpha = 1f - progress
            }
            .then(
                if (selected) Modifier.border(
                    1.5.dp,
                    Color(0xFF4D9FFF),
                    RoundedCornerShape(12.dp)
                ) else Modifier
            )
            .pointerInput(data.id, shapeChildren, data.style.contentPadding) {
                // This detector only records state at touch-down and never consumes events, so the
                // tap detector below still sees the same gesture; its flags are read by that
                // detector's callbacks.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    tapStartedInDockChild = shapeChildAt(
                        point = down.position,
                        shapeData = data,
                        shapeChildren = shapeChildren,
                        contentPadding = data.style.contentPadding
                    ) != null
                    tapStartedInTaskbarIcon = false
                    // Converts the touch point to root coordinates for the world hit test, falling
                    // back to the local position before the first layout pass has set pos.
                    startResolvedId = latestWorldHit.value(pos?.let {
                        it.positionInRoot() + down.position
                    } ?: down.position)
                    if (!tapStartedInDockChild && !tapStartedInTaskbarIcon) {
                        pressed = true
                    }
                    // The press is cleared on both release and cancel, so the scale always springs
                    // back to 1.
                    waitForUpOrCancellation()
                    pressed = false
                }
            }
            .pointerInput(editMode, data.id) {
                if (editMode) {
                    detectTapGesturesWithRing(
                        ring = ringState,
                        positionInRoot = { local -> pos?.localToRoot(local) ?: local },
                        view = view,
                        onTap = {
                            if (!tapStartedInDockChild) {
                                // In edit mode, a gesture that began over a world item sends the
                                // tap to that item instead of this dock item.
                                startResolvedId?.let(latestWorldTap.value) ?: onTap()
                            }
                        },
                        onLongPress = {
                            if (!tapStartedInDockChild && !tapStartedInTaskbarIcon) {
                                startResolvedId?.let(latestWorldLongPress.value) ?: onLongPress()
                            }
                        }
                    )
                } else {
                    // Outside edit mode the world hit captured at touch-down is ignored.
                    detectTapGesturesWithRing(
                        ring = ringState,
                        positionInRoot = { local -> pos?.localToRoot(local) ?: local },
                        view = view,
                        onTap = { if (!tapStartedInDockChild) onTap() },
                        onLongPress = {
                            if (!tapStartedInDockChild && !tapStartedInTaskbarIcon) {
                                onLongPress()
                            }
                        }
                    )
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        DockItemContent(data, shapeChildren, childHost)
    }
}
