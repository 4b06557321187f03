/*
 * Builds widget data from a placement payload, shows a dimmed full-screen overlay where the user
 * drags a ghost of the new widget, and then commits the widget into the canvas edit state.
 * widgetFromPayload is shared by both steps: the overlay calls it with a zero origin to draw the
 * preview, and placeWidgetAt calls it with the real left/top and size, so the preview and the
 * placed widget get the same label, style and tap events. The overlay passes the last finger
 * position in overlay pixels to onPlace, while placeWidgetAt takes a world-space center. The
 * status-bar shape is handled separately in both places: it is drawn full width at the system
 * status bar height, anchored top-left.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.res.Resources
import android.view.View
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
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetEvents
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.LocalCanvasEditMode
import com.talleto.launcher.widget.RunningAppsProvider
import com.talleto.launcher.widget.WidgetView
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 添加组件 → 松手落点的放置覆盖层。
 */
/** 放置拖影按组件类型自建预览 WidgetData（x/y 原点，实际位置由 Modifier.offset 跟手指给出）。 */
fun widgetFromPayload(
    payload: PlacementPayload,
    x: Float, y: Float, width: Float, height: Float,
): WidgetData {
    // 状态栏使用专门的默认样式，其它类型取 defaultFor。
    val isStatusBar = payload.type == WidgetType.SHAPE &&
        payload.shapeKind == ShapeKind.STATUS_BAR
    // Every type-specific field is filled only for its own type and is null (or -1 for
    // appWidgetId) otherwise, so a payload carrying stray data for another type leaves no trace in
    // the widget.
    return WidgetData(
        type = payload.type, x = x, y = y, width = width, height = height,
        label = when (payload.type) {
            // Types not listed here get a null label; APP and CONTACT can also end up null when
            // the payload has no name to offer.
            WidgetType.TEXT -> payload.text ?: "文本"
            // 按钮：未编辑前显示「按钮」。
            WidgetType.BUTTON -> payload.text ?: "按钮"
            WidgetType.MESSAGE_ANCHOR -> "消息气泡"
            // 应用：优先快捷方式名，其次应用 label。
            WidgetType.APP -> payload.shortcutLabel ?: payload.app?.label
            WidgetType.GLOBAL_SEARCH -> "搜索"
            WidgetType.CONTACT -> payload.contactName
            WidgetType.TASKBAR -> "任务栏"
            WidgetType.APPWIDGET -> payload.appWidgetLabel ?: "小组件"
            else -> null
        },
        packageName = if (payload.type == WidgetType.APP) payload.app?.packageName else null,
        // 快捷方式 id（仅 APP）→ 落地 data.shortcutId。
        shortcutId = payload.shortcutId.takeIf { payload.type == WidgetType.APP },
        shapeKind = payload.shapeKind,
        // 图片组件持久化文件名（仅 IMAGE）。
        imageFileName = payload.imageFileName.takeIf { payload.type == WidgetType.IMAGE },
        style = if (isStatusBar)
            // 状态栏默认：半透明黑底、白字 12sp，其余取 WidgetStyle 默认值。
            WidgetStyle(
                0x66000000L,
                0f,
                1f,
                0xFFFFFFFFL,
                12f,
            )
        else WidgetStyle.defaultFor(payload.type),
        events = if (payload.type == WidgetType.APP && payload.app != null) {
            // Events are built only when an app is present; with a shortcut id the tap opens the
            // shortcut, using a value built from the package and the id, otherwise it opens the
            // app by package name.
            val pkg = payload.app.packageName
            val sid = payload.shortcutId
            if (sid != null) WidgetEvents(tap = WidgetAction("OPEN_SHORTCUT",
                WidgetAction.shortcutValue(pkg, sid)))
            else WidgetEvents(tap = WidgetAction("OPEN_APP", pkg))
        } else null,
        contactPhone = if (payload.type == WidgetType.CONTACT) payload.contactPhone else null,
        contactUri = if (payload.type == WidgetType.CONTACT) payload.contactUri else null,
        // APPWIDGET 落地 = 已绑定 id；其它类型为 -1。
        appWidgetId = if (payload.type == WidgetType.APPWIDGET) payload.appWidgetId else -1,
        // 开关快捷操作：预览与落地使用同一操作。
        toggleOp = if (payload.type == WidgetType.TOGGLE_BUTTON) "MUTE_TOGGLE" else null,
    )
}

/**
 * Any finished press-drag-release gesture on the overlay calls onPlace; onCancel is called only
 * from the cancel button.
 */
@Composable
fun PlacementOverlay(
    payload: PlacementPayload,
    viewport: ViewportState,
    onPlace: (Offset) -> Unit,
    onCancel: () -> Unit,
) {
    val density = LocalDensity.current
    // 拖影位置（null = 尚未显示）。
    var previewPos by remember(payload) { mutableStateOf<Offset?>(null) }
    // 任务栏预览：启动 RunningAppsProvider，预览即可显示运行中的应用。
    val ctx = LocalContext.current
    // The key is the taxbar check itself, so the effect runs again only when that condition flips,
    // not on each recomposition.
    DisposableEffect(payload.type == WidgetType.TASKBAR) {
        if (payload.type == WidgetType.TASKBAR) RunningAppsProvider.start(ctx)
        onDispose { }
    }
    // maxWidth 供状态栏预览铺满全宽。
    BoxWithConstraints(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.3f))
        .pointerInput(payload) {
            // 按住跟手指移动拖影，松手时在最后位置放置。
            awaitEachGesture {
                // Each gesture starts when a finger goes down; the ghost appears at once under it.
                val down = awaitFirstDown()
                previewPos = down.position
                var last = down.position
                while (true) {
                    // Only the pointer that started the gesture is followed; if its change is
                    // missing from an event, the loop ends as if it had been released.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    last = change.position
                    previewPos = last
                    // Consuming each move keeps other handlers from reacting to the drag.
                    change.consume()
                }
                // Reached on release or when the pointer is lost, so placement always uses the
                // last tracked position, even if the finger never moved.
                onPlace(last)
            }
        }
    ) {
        // This is the overlay's width in pixels, used as the status-bar preview width.
        val maxWpx = constraints.maxWidth.toFloat()
        val (defW, defH) = WidgetDefaults.sizeDpFor(payload.type)
        // Default sizes are in dp and are converted to unscaled pixels; the viewport scale is
        // applied later by graphicsLayer, not here.
        val wPx = with(density) { defW.dp.toPx() }; val hPx = with(density) { defH.dp.toPx() }
        // 状态栏：预览锚定屏幕顶端，铺满宽度，高度 = 本机状态栏高度。
        if (payload.type == WidgetType.SHAPE &&
            payload.shapeKind == ShapeKind.STATUS_BAR) {
            // The status-bar preview ignores previewPos and stays at the top edge, although a drag
            // still ends in onPlace.
            val syncH = systemStatusBarHeightPx(LocalContext.current.resources, density)
            Box(modifier = Modifier
                .graphicsLayer { clip = true }
                .fillMaxWidth()
                .height(with(density) { syncH.toDp() })
            ) {
                WidgetView(
                    widgetFromPayload(payload, 0f, 0f, maxWpx, syncH.toFloat()),
                    Modifier.fillMaxSize(),
                )
            }
        } else {
            // 拖影：Modifier.offset 按手指位置定位，仅在 previewPos 非 null 时显示。
            previewPos?.let { pos ->
                Box(
                    modifier = Modifier
                        .offset {
                            // The ghost is centered on the finger at its scaled size; for example,
                            // wPx=200, hPx=100, scale 0.5 and pos (400,300) give an offset of
                            // (350,275), and the 100×50 scaled box then spans 350–450 by 275–325.
                            IntOffset(
                                (pos.x - wPx * viewport.scale / 2f).roundToInt(),
                                (pos.y - hPx * viewport.scale / 2f).roundToInt(),
                            )
                        }
                        .graphicsLayer {
                            scaleX = viewport.scale
                            scaleY = viewport.scale
                            // Scaling from the top-left corner keeps that corner at the offset,
                            // which is what the centering math above assumes.
                            transformOrigin = TransformOrigin(0f, 0f)
                        }
                        .size(width = with(density) { wPx.toDp() }, height = with(density) { hPx.toDp() }),
                ) {
                    // 放置预览按编辑模式渲染。
                    CompositionLocalProvider(LocalCanvasEditMode provides true) {
                        // The preview is built at the origin with unscaled pixel dimensions,
                        // because position and scale come from the modifiers.
                        WidgetView(
                            widgetFromPayload(payload, 0f, 0f, wPx, hPx),
                            Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
        // 底部提示 + 取消
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp)
                .background(Color(0xD91E232B), RoundedCornerShape(24.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("拖动调整位置 · 松手放置", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp,
                    modifier = Modifier.padding(start = 14.dp))
                TextButton(onClick = onCancel) { Text("取消") }
            }
        }
    }
}

/** 在世界坐标 [worldCenter] 处落放新组件（尺寸取 WidgetDefaults 默认值，落点为中心）。
 *  状态栏形状忽略落点，固定在屏幕左上角，铺满 view.width × systemStatusBarHeightPx。 */
fun CanvasEditState.placeWidgetAt(
    payload: PlacementPayload,
    worldCenter: Offset,
    context: Context,
    density: Density,
    view: View,
    scope: CoroutineScope,
    undoSnapshot: () -> Unit,
) {
    // Example: a default of 80×40 dp at density 2 gives 160×80 px, so worldCenter (500,300) yields
    // left 420 and top 260.
    val def = WidgetDefaults.sizeDpFor(payload.type)
    val wpx = density.toPx(def.first.dp)
    val hpx = density.toPx(def.second.dp)
    val isStatus = payload.type == WidgetType.SHAPE && payload.shapeKind == ShapeKind.STATUS_BAR
    val left = if (isStatus) 0f else worldCenter.x - wpx / 2f
    val top = if (isStatus) 0f else worldCenter.y - hpx / 2f
    // A status bar takes the view's full width and the system status bar height instead of the
    // type defaults.
    val (bwpx, bhpx) = if (isStatus)
        view.width.toFloat() to systemStatusBarHeightPx(context.resources, density).toFloat()
    else wpx to hpx
    val built = widgetFromPayload(payload, left, top, bwpx, bhpx)
    // The status bar is also pinned at ratio 0,0, keeping it at the top-left corner.
    val widget = if (isStatus) built.copy(pinned = true, pinXRatio = 0f, pinYRatio = 0f) else built
    // The snapshot is taken before the list changes, so undo restores the canvas without the new
    // widget.
    undoSnapshot()
    widgets = widgets + widget
    // The new widget becomes both the entering and the selected widget, and any child selection is
    // dropped.
    enteringId = widget.id; selectedId = widget.id
    selectedChildId = null
    batchSelectedIds = emptySet() // 新落放：清批量选集
    // Clearing placement ends placement mode; edit mode stays on with the property panel closed.
    placement = null
    editMode = true
    propertyOpen = false
    // Only APP payloads that carry an app are recorded as recent apps; this runs in the given
    // scope so placement does not wait for it.
    if (payload.type == WidgetType.APP && payload.app != null) {
        scope.launch { LauncherRepository.pushRecentApp(context, payload.app.packageName) }
    }
}
