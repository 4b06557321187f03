/*
 * Shows a dimmed full-screen paste mode in which a tap places a copied widget. buildPasteTemplate
 * first clones a widget and the widgets attached to it, giving each a fresh id. The overlay then
 * previews that template at the touched point and reports the tap through onPaste as a world point
 * and as a screen point. Status-bar shapes are previewed as a strip across the top instead of at
 * the touch, and pinned widgets ignore the canvas zoom. PastePreviewContent draws the shape and
 * its attached children in edit mode, and systemStatusBarHeightPx supplies the strip height.
 */
package com.talleto.launcher.canvas

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.LocalCanvasEditMode
import com.talleto.launcher.widget.WidgetView
import java.util.UUID
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

/**
 * Full-screen overlay that previews [template] (with its [childClones]) at the touched
 * position and reports the paste position through [onPaste].
 */
@Composable
fun WidgetPasteOverlay(
    template: WidgetData,
    childClones: List<WidgetData>,
    viewport: ViewportState,
    onPaste: (Offset, Offset) -> Unit,
    onCancel: () -> Unit,
) {
    val density = LocalDensity.current
    val context = LocalContext.current

    // Last touched screen position (px); null until the user touches the overlay
    var previewScreen by remember(template.id) { mutableStateOf<Offset?>(null) }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .pointerInput(template.id) {
                awaitEachGesture {
                    // requireUnconsumed = false accepts a down even if it was already consumed.
                    // Consuming it marks the event so that other handlers that check consumption
                    // skip it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()

                    // The preview jumps to the touch as soon as the finger goes down, but the
                    // paste waits for the lift.
                    previewScreen = down.position

                    // Wait until the pointer is lifted
                    do {
                        // Every change is consumed until the original pointer is released or drops
                        // out of the event. Moving the finger changes neither the preview nor the
                        // paste point, because both use down.position.
                        val event = awaitPointerEvent()
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.id == down.id && it.pressed })

                    // The first offset is the touch as a canvas (world) point, where a pasted
                    // widget is centred; the second is the touch on screen, where a pinned one is
                    // placed. The paste fires only after the finger lifts, not on touch down.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // size is the overlay's size in pixels. For example, a 1080×2400 overlay gives
                    // a centre of (540, 1200), which is passed to viewport.screenToWorld together
                    // with the touch.
                    onPaste(viewport.screenToWorld(down.position, center), down.position)
                }
            },
    ) {

        val isStatusShape = template.isStatusBarShape
        // snapped is true only for pinned widgets that are not status-bar shapes, so a pinned
        // status-bar shape still takes the strip branch above.
        val snapped = template.pinned && !isStatusShape

        if (isStatusShape) {
            // Status-bar shapes are previewed across the top of the screen
            val statusBarPx = systemStatusBarHeightPx(context.resources, density)
            Box(
                Modifier
                    .graphicsLayer { alpha = 0.8f }
                    .fillMaxWidth()
                    .height(with(density) { statusBarPx.toDp() }),
            ) {
                PastePreviewContent(template, childClones, Modifier.fillMaxSize())
            }
        }

        if (!isStatusShape) {
            previewScreen?.let { screen ->
                // Pinned widgets are not affected by the canvas zoom
                val rootScale = if (snapped) 1f else viewport.scale
                val widthPx = template.width
                val heightPx = template.height
                Box(
                    Modifier
                        .offset {
                            // The offset centres the scaled box on the touch. For example, width
                            // 300, scale 2 and touch x 500 give 500 − 300 = 200, so the box spans
                            // 200 to 800 around 500.
                            IntOffset(
                                (screen.x - widthPx * rootScale / 2f).roundToInt(),
                                (screen.y - heightPx * rootScale / 2f).roundToInt(),
                            )
                        }
                        .graphicsLayer {
                            scaleX = rootScale
                            scaleY = rootScale
                            // The top-left origin makes scaling grow right and down from the
                            // offset corner, which the centring maths above assumes. With the
                            // default centre origin, the box would be shifted off the touch.
                            transformOrigin = TransformOrigin(0f, 0f)
                        }
                        .size(
                            width = with(density) { widthPx.toDp() },
                            height = with(density) { heightPx.toDp() },
                        ),
                ) {
                    PastePreviewContent(template, childClones, Modifier.fillMaxSize())
                }
            }
        }

        // This is a hint bar with a cancel button at the bottom of the screen. It is drawn last,
        // so it sits above the preview.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 40.dp)
                .background(Color(0xD91E232B), RoundedCornerShape(24.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "点击位置粘贴",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 14.dp),
                )
                TextButton(onClick = onCancel) {
                    Text("取消", color = Color.White)
                }
            }
        }
    }
}

/**
 * Renders the pasted widget and, for shapes, the attached child widgets inside its padding.
 */
@Composable
private fun PastePreviewContent(
    data: WidgetData,
    childClones: List<WidgetData>,
    modifier: Modifier,
) {
    // Edit mode is forced on so that the preview renders widgets as they appear while the canvas
    // is being edited.
    CompositionLocalProvider(LocalCanvasEditMode provides true) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            WidgetView(data, Modifier.fillMaxSize())

            // Only shapes show their attached children. The children's x and y are relative to the
            // shape's content area, inside its padding.
            if (data.type == WidgetType.SHAPE && childClones.isNotEmpty()) {
                val padPx = data.style.contentPadding
                for (child in childClones) {
                    Box(
                        Modifier
                            .offset {
                                // The offset is padding plus the child's position. For example,
                                // contentPadding 16 and child.x 40 place the child at 56 px.
                                IntOffset(
                                    (padPx + child.x).roundToInt(),
                                    (padPx + child.y).roundToInt(),
                                )
                            }
                            .size(
                                width = with(LocalDensity.current) { child.width.toDp() },
                                height = with(LocalDensity.current) { child.height.toDp() },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        WidgetView(child, Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

/**
 * Clones [src] with fresh ids, including its inline children and the widgets attached to it
 * in [all]. Returns the cloned widget and the cloned attached widgets re-parented to it.
 */
fun buildPasteTemplate(src: WidgetData, all: List<WidgetData>): Pair<WidgetData, List<WidgetData>> {
    // The widgets attached to the source are those whose parentShapeId equals its id.
    val originalChildren = all.filter { it.parentShapeId == src.id }
    val clonedChildren = originalChildren.map {
        // "PENDING" is a placeholder parent that is replaced once the new shape id is known.
        it.copy(id = UUID.randomUUID().toString(), parentShapeId = "PENDING")
    }
    // The map from old id to new id relies on map keeping order, so each original lines up with
    // its clone.
    val idMap = originalChildren.map { it.id }.zip(clonedChildren.map { it.id }).toMap()
    val newShapeId = UUID.randomUUID().toString()
    // Inline children only get new ids. References to them elsewhere are not remapped.
    val clonedInline = src.children.map { it.copy(id = UUID.randomUUID().toString()) }
    // Entries that point at attached children are switched to the clones' ids. All other entries
    // are kept unchanged.
    val clonedVoice = src.packMembers.map { idMap[it] ?: it }
    val clonedShape = src.copy(
        id = newShapeId,
        children = clonedInline,
        packMembers = clonedVoice,
        appWidgetId = if (src.type == WidgetType.APPWIDGET) -1 else src.appWidgetId,
    )
    // The clones are re-parented to the new shape, replacing the placeholder.
    val finalChildren = clonedChildren.map { it.copy(parentShapeId = clonedShape.id) }
    return clonedShape to finalChildren
}

/** 系统状态栏真实高度(px)。优先资源;取不到退密度 dp 兜底。 */
fun systemStatusBarHeightPx(resources: Resources, density: Density): Int {
    // getIdentifier returns 0 when the platform has no such dimen, which selects the 24 dp
    // fallback. For example, at density 2.75 the fallback is 66 px.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id)
    else with(density) { 24.dp.toPx().roundToInt() }
}
