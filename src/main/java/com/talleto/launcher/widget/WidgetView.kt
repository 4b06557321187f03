/*
 * Renders one widget in Compose. WidgetView puts the StyledContainer inside a graphics layer for
 * opacity and rotation, and WidgetContent picks the content by widget type. Several content types
 * read shared state as they compose: NotificationHub messages for the message anchor,
 * RunningAppsProvider for the taskbar, and AppWidgetBridge for hosted system widgets. The taskbar
 * publishes its icon rectangles to TaskbarIconHits after each composition, so the canvas hit tests
 * follow the drawn layout. A shape draws its children by calling WidgetView again and passes their
 * taps, long-presses and edit-mode drags to the ShapeChildHost.
 */
package com.talleto.launcher.widget

import android.view.ViewGroup
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talleto.launcher.data.SearchEngines
import com.talleto.launcher.data.TaskbarAlign
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.isStatusLike
import com.talleto.launcher.notify.NotificationHub
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws one widget from its data and style: the styled container (shape, background, border,
 * shadow, foreground), turned by its rotation and faded by its opacity, with the content of its
 * type inside. A shape also draws its [shapeChildren], which take their gestures through
 * [shapeChildHost] when one is given.
 */
@Composable
fun WidgetView(
    data: WidgetData,
    modifier: Modifier = Modifier,
    shapeChildren: List<WidgetData> = emptyList(),
    shapeChildHost: ShapeChildHost? = null,
) {
    val style = data.style
    // The blink pulse is read only for message anchors, so other widget types never collect the
    // message flow here.
    val blink = if (data.type == WidgetType.MESSAGE_ANCHOR) rememberMessageBlink() else null
    Box(
        modifier.graphicsLayer {
            // Opacity is applied to the whole layer, including the shadow and foreground, because
            // StyleSurface leaves opacity to its caller. Rotation turns around the layer's default
            // centre origin, so the box spins in place.
            alpha = style.opacity
            rotationZ = style.rotation
        }.then(if (blink != null) Modifier.graphicsLayer(MessageAnchorBlinkLayer(blink)) else Modifier),
    ) {
        StyledContainer(data, Modifier.fillMaxSize()) {
            WidgetContent(data, shapeChildren, shapeChildHost)
        }
    }
}

/** The far-zoom view: the styled box alone, an app's icon in it. */
@Composable
fun SimpleWidgetView(data: WidgetData, modifier: Modifier = Modifier) {
    // Uses the same opacity and rotation layer as WidgetView, but without the message blink or any
    // type-specific content.
    Box(modifier.graphicsLayer { alpha = data.style.opacity; rotationZ = data.style.rotation }) {
        StyledContainer(data, Modifier.fillMaxSize()) {
            // A foreground override draws over the box, so the app icon is skipped here rather
            // than drawn underneath it.
            if (data.type == WidgetType.APP && data.packageName != null && !hasForegroundOverride(data.style)) {
                AppIcon(data.packageName, Modifier.fillMaxSize(0.8f).then(iconMaskModifier(data.style.iconMask)))
            }
        }
    }
}

/**
 * Picks the content composable for a widget's type. Types not listed here that are also not
 * status-like fall through the final branch and draw nothing inside the styled box.
 */
@Composable
private fun WidgetContent(data: WidgetData, shapeChildren: List<WidgetData>, host: ShapeChildHost?) {
    when (data.type) {
        WidgetType.APP -> AppWidgetContent(data)
        WidgetType.TEXT -> TextWidgetContent(data)
        WidgetType.IMAGE -> ImageWidgetContent(data)
        // Button labels go through the same auto-fit scaling as TEXT widgets, so the style's
        // textFit and text offset apply to them as well.
        WidgetType.BUTTON -> AutoFitText(data.style.textFit, data.style) { ButtonLabelContent(data)() }
        WidgetType.TOGGLE_BUTTON -> ToggleButtonContent(data)
        // Only a shape receives the child list and the host; every other branch ignores them.
        WidgetType.SHAPE -> ShapeChildren(data, shapeChildren, host)
        WidgetType.FOLDER -> FolderContent(data)
        WidgetType.CLOCK -> ClockWidgetContent(data)
        WidgetType.DATE -> DateWidgetContent(data)
        WidgetType.BATTERY -> BatteryWidgetContent(data)
        WidgetType.DRAWER -> Canvas(Modifier.fillMaxSize(), DrawerWidgetCanvasContent(data.style))
        WidgetType.CONTACTS -> GlyphWithLabel(data, data.label ?: "通讯录") { c -> drawPerson(c) }
        WidgetType.CONTACT -> ContactContent(data)
        WidgetType.APPWIDGET -> HostedAppWidget(data)
        WidgetType.MESSAGE_ANCHOR -> MessageAnchorContent(data)
        WidgetType.GLOBAL_SEARCH -> GlobalSearchBar(data)
        WidgetType.TASKBAR -> TaskbarIconGrid(data)
        else -> if (data.type.isStatusLike) StatusTileContent(data)
    }
}

/** An app icon with its label, placed by the text position (below by default). */
@Composable
private fun AppWidgetContent(data: WidgetData) {
    val style = data.style
    val font = widgetFontFamily(style.fontFamily)
    // An empty package name is passed on when the widget has none, so AppIcon gets a string in
    // every case.
    val pkg = data.packageName ?: ""
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // When the label is shown, one and a half times the text size is reserved for it. For
        // example, textSize 12 reserves 18dp.
        val labelH = if (style.showLabel) (style.textSize * 1.5f).dp else 0.dp
        // An explicit iconSize wins. Otherwise the icon takes 86% of the smaller of the width and
        // the height left above the label. For example, a 100×120dp box with an 18dp label gives
        // min(100, 102) × 0.86 = 86dp.
        val side = if (style.iconSize > 0f) style.iconSize.dp else minOf(maxWidth, maxHeight - labelH) * 0.86f
        StatusRowContent(
            row = false,
            position = style.textPos ?: "BOTTOM",
            style = style,
            gap = 2.dp,
            text = {
                if (style.showLabel) {
                    Text(data.label ?: "", color = Color(style.textColor), fontSize = style.textSize.sp, fontFamily = font,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                }
            },
            icon = { m ->
                if (!hasForegroundOverride(style)) {
                    // With a foreground override, a Spacer of the same size keeps the label in the
                    // place it would have had next to the icon.
                    AppIcon(pkg, m.size(side).then(iconMaskModifier(style.iconMask)), shortcutId = data.shortcutId)
                } else Spacer(m.size(side))
            },
        )
    }
}

/** A small glyph drawn in the text colour with the label under it. */
@Composable
private fun GlyphWithLabel(data: WidgetData, label: String, glyph: androidx.compose.ui.graphics.drawscope.DrawScope.(Color) -> Unit) {
    val style = data.style
    val tint = Color(style.textColor)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // The glyph scales with the text size: textSize 20 gives a 36dp glyph canvas and a 12sp
        // label.
        Canvas(Modifier.size((style.textSize * 1.8f).dp)) { glyph(tint) }
        if (style.showLabel) {
            Text(label, color = tint, fontSize = (style.textSize * 0.6f).sp, maxLines = 1, fontFamily = widgetFontFamily(style.fontFamily))
        }
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPerson(c: Color) {
    // All parts are sized from the smaller side, so the figure keeps its proportions in a
    // non-square canvas while staying centred horizontally.
    val s = size.minDimension
    // The head is a circle of radius 0.2s whose centre sits 0.3s from the top.
    drawCircle(c, s * 0.2f, Offset(size.width / 2, s * 0.3f))
    // The body is the upper half (start 180°, sweep 180°, closed to the centre) of a circle 0.72s
    // across whose top is at 0.58s. It spans 0.58s to 0.94s vertically, just below the head.
    drawArc(c, 180f, 180f, true, Offset(size.width / 2 - s * 0.36f, s * 0.58f), Size(s * 0.72f, s * 0.72f))
}

/** A contact: the first letter of the name in a circle, the name under it. */
@Composable
private fun ContactContent(data: WidgetData) {
    val style = data.style
    // The name falls back from the label, to the phone number, to a fixed default, so it is never
    // null.
    val name = data.label ?: data.contactPhone ?: "联系人"
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // With weight 1 but fill = false, the circle area takes the height left over by the label
        // without being forced to stretch to all of it.
        BoxWithConstraints(Modifier.weight(1f, fill = false), contentAlignment = Alignment.Center) {
            val side = minOf(maxWidth, maxHeight) * 0.8f
            Box(Modifier.size(side).clip(CircleShape).background(Color(0xFF0A84FF)), contentAlignment = Alignment.Center) {
                // The initial is the first character of the name, sized at 42% of the circle's dp
                // value. An 80dp circle gives about 34sp.
                Text(name.take(1), color = Color.White, fontSize = (side.value * 0.42f).sp, fontWeight = FontWeight.Medium)
            }
        }
        if (style.showLabel) {
            Text(name, color = Color(style.textColor), fontSize = style.textSize.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontFamily = widgetFontFamily(style.fontFamily))
        }
    }
}

/** A folder: up to nine of its items in a 3×3 preview, the folder name under it. */
@Composable
private fun FolderContent(data: WidgetData) {
    val style = data.style
    // The 4dp padding keeps the preview grid and label off the container edge.
    Column(Modifier.fillMaxSize().padding(4.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        BoxWithConstraints(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Each cell is a third of the smaller side of the area above the label, so three cells
            // always fit both ways. For example, 90×120dp gives 30dp cells.
            val cell = minOf(maxWidth, maxHeight) / 3
            Column {
                // At most nine children are shown, in up to three rows of three. The last row may
                // be shorter, and any children past the ninth are not previewed.
                data.children.take(9).chunked(3).forEach { row ->
                    Row {
                        row.forEach { child ->
                            Box(Modifier.size(cell).padding(cell * 0.08f), contentAlignment = Alignment.Center) {
                                // Only app children with a package name get a real icon. Every
                                // other child shows a dark rounded tile with the character from
                                // shapeChildTypeChar.
                                if (child.type == WidgetType.APP && !child.packageName.isNullOrBlank()) {
                                    AppIcon(child.packageName, Modifier.fillMaxSize().then(iconMaskModifier(child.style.iconMask)))
                                } else {
                                    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(22)).background(Color(0xFF2A3140)), contentAlignment = Alignment.Center) {
                                        Text(shapeChildTypeChar(child.type), color = Color.White, fontSize = (cell.value * 0.35f).sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (style.showLabel) {
            Text(data.label ?: "文件夹", color = Color(style.textColor), fontSize = style.textSize.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, fontFamily = widgetFontFamily(style.fontFamily))
        }
    }
}

/** The unread blink of a message anchor: a pulse 0..1 while messages wait, null otherwise. */
@Composable
private fun rememberMessageBlink(): Float? {
    val messages by NotificationHub.messages.collectAsState()
    // all() is also true for an empty map, so no messages at all means no blink. The infinite
    // transition below is only created while some package has messages waiting.
    if (messages.values.all { it.isEmpty() }) return null
    val t = rememberInfiniteTransition(label = "anchorBlink")
    // The pulse rises from 0 to 1 over 700ms, then runs back, and repeats for as long as messages
    // remain.
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "anchorBlinkP")
    return p
}

/** A message anchor: an envelope with the unread count. */
@Composable
private fun MessageAnchorContent(data: WidgetData) {
    val messages by NotificationHub.messages.collectAsState()
    // The count adds up the waiting messages of every package, not just one app's.
    val count = messages.values.sumOf { it.size }
    val tint = Color(data.style.textColor)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize(0.6f)) {
            val w = size.width
            // The envelope body is 70% of the canvas height, centred vertically. The flap lines
            // meet at the middle, 55% of the way down the body.
            val h = size.height * 0.7f
            val top = (size.height - h) / 2
            // The stroke width is 7% of the smaller side, so the outline scales with the widget.
            val stroke = Stroke(size.minDimension * 0.07f, cap = StrokeCap.Round)
            drawRoundRect(tint, Offset(0f, top), Size(w, h), androidx.compose.ui.geometry.CornerRadius(w * 0.08f), style = stroke)
            drawLine(tint, Offset(0f, top), Offset(w / 2, top + h * 0.55f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w, top), Offset(w / 2, top + h * 0.55f), stroke.width, StrokeCap.Round)
        }
        if (count > 0) {
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp).clip(CircleShape).background(Color(0xFFFF3B30)).padding(horizontal = 5.dp)) {
                // The badge shows counts up to 99 exactly and caps anything larger as "99+".
                Text(if (count > 99) "99+" else "$count", color = Color.White, fontSize = 10.sp)
            }
        }
    }
}

/** The global search box: a magnifier and the chosen engine. */
@Composable
private fun GlobalSearchBar(data: WidgetData) {
    val style = data.style
    val tint = Color(style.textColor)
    Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The magnifier is 4dp larger than the text size in dp, keeping it level with the engine
        // label beside it.
        Canvas(Modifier.size((style.textSize + 4).dp)) {
            // The ring's radius is 32% of the smaller side, inset 8% from the top-left corner. The
            // handle starts at about 45° on the ring (r × 0.7 ≈ r·cos 45°) and runs to 94% of the
            // canvas.
            val r = size.minDimension * 0.32f
            val c = Offset(r + size.minDimension * 0.08f, r + size.minDimension * 0.08f)
            drawCircle(tint, r, c, style = Stroke(size.minDimension * 0.1f))
            drawLine(tint, Offset(c.x + r * 0.7f, c.y + r * 0.7f), Offset(size.width * 0.94f, size.height * 0.94f), size.minDimension * 0.12f, StrokeCap.Round)
        }
        Spacer(Modifier.width(8.dp))
        // The engine name comes from SearchEngines.byId for the widget's stored engine id, shown
        // at 70% alpha as a hint.
        Text("搜索 · ${SearchEngines.byId(data.searchEngine).name}", color = tint.copy(alpha = 0.7f), fontSize = style.textSize.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, fontFamily = widgetFontFamily(style.fontFamily))
    }
}

/**
 * A system app widget hosted in the layer that allows it ([LocalAppWidgetHostEnabled]); touches
 * reach it only outside edit mode. An unbound id shows that the widget is gone.
 */
@Composable
private fun HostedAppWidget(data: WidgetData) {
    val context = LocalContext.current
    // The bound check is remembered per appWidgetId, so it runs again only when the id changes,
    // not on every recomposition.
    val bound = remember(data.appWidgetId) { AppWidgetBridge.isBound(context, data.appWidgetId) }
    if (!bound) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = widgetViewLambda1)
        return
    }
    // In canvas layers that do not host app widgets, only the label (or a default) is shown in
    // place of the live view.
    if (!LocalAppWidgetHostEnabled.current) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(data.label ?: "小组件", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        return
    }
    // Edit mode is read here in composition, and the update block below uses it to open or close
    // the touch gate.
    val edit = LocalCanvasEditMode.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The box's pixel size from the constraints is passed to AppWidgetBridge.obtainView for
        // the hosted view.
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        AndroidView(
            factory = { c -> WidgetGateLayout(c) },
            modifier = Modifier.fillMaxSize(),
            update = { gate ->
                gate.gateOpen = !edit
                val v = AppWidgetBridge.obtainView(context, data.appWidgetId, wPx, hPx)
                if (v != null && v.parent !== gate) {
                    // The view is re-attached only when it is not already a child of this gate.
                    // Clearing the gate first keeps exactly one hosted view in it.
                    gate.removeAllViews()
                    gate.addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            },
        )
    }
}

/**
 * The apps used within the taskbar's window, as icons filling its box in as many rows as gives the
 * largest icons; a tap switches to the app, a long-press opens its menu. The icon rectangles are
 * published to [TaskbarIconHits] for the canvas's hit tests.
 */
@Composable
private fun TaskbarIconGrid(widget: WidgetData) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val edit = LocalCanvasEditMode.current
    val onIconLongPress = LocalTaskbarIconLongPress.current
    val state = RunningAppsProvider.state
    // Without usage access granted, the list is empty, and the grid falls back to the placeholder
    // or to nothing.
    val apps = if (state.granted) state.withinWindow(widget.taskbarWindowMin) else emptyList()
    DisposableEffect(widget.id, effect = taskbarIconGridDisposeEffect_91df6a(widget))
    BoxWithConstraints(Modifier.fillMaxSize()) {
        if (apps.isEmpty()) {
            // The placeholder text is drawn only in edit mode. Outside it, an empty taskbar draws
            // nothing.
            if (edit) {
                Box(Modifier.fillMaxSize().drawBehind(TaskbarPlaceholderDrawer), contentAlignment = Alignment.Center) {
                    Text(if (state.granted) "运行任务栏" else "运行任务栏（未授权）", color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                }
            }
            // Publishing an empty map clears this taskbar's old icon rectangles, so hit tests
            // cannot land on icons that are gone.
            SideEffect { TaskbarIconHits.publish(widget.id, emptyMap()) }
            return@BoxWithConstraints
        }
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        val gapPx = with(density) { 6.dp.toPx() }
        val n = apps.size
        // The row count that gives the largest square icons.
        var best = 1 to 0f
        // Every row count from 1 to n is tried. For example, 5 apps in a 300×100px box with a 6px
        // gap: 1 row gives side min(55.2, 100) = 55.2; 2 rows give min(96, 47) = 47; 3 rows give
        // min(147, 29.3) = 29.3. One row wins. A strict > keeps the fewer rows on a tie.
        for (rowsTry in 1..n) {
            val cols = ceil(n / rowsTry.toFloat()).toInt()
            val side = min((wPx - (cols - 1) * gapPx) / cols, (hPx - (rowsTry - 1) * gapPx) / rowsTry)
            if (side > best.second) best = rowsTry to side
        }
        // If no row count gives a positive side, for instance in a box smaller than the gaps, the
        // icon side is held at 1px.
        val iconSidePx = best.second.coerceAtLeast(1f)
        val cols = ceil(n / best.first.toFloat()).toInt()
        // Chunking by the column count fills rows from the top, so the last row may hold fewer
        // icons.
        val rows = apps.chunked(cols)
        // Hits are published after every composition, so the canvas's rectangles follow the
        // current rows, icon side, gap and width.
        SideEffect(taskbarIconGridHitsUpdate_aceb4d(n, rows, widget, iconSidePx, gapPx, wPx))
        val side = with(density) { iconSidePx.toDp() }
        val align = when (widget.taskbarAlign) {
            TaskbarAlign.LEFT -> Alignment.Start
            TaskbarAlign.RIGHT -> Alignment.End
            else -> Alignment.CenterHorizontally
        }
        // The 6dp spacing here matches gapPx above, so the drawn icons line up with the rectangles
        // used for sizing and published for hit tests.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = align) {
            rows.forEach { rowApps ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    rowApps.forEach { app ->
                        key(app.packageName) {
                            val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
                            val onTap = LaunchAppAction(this, context, app)
                            val onLong = IconLongPressAction(onIconLongPress, app, coords)
                            AppIcon(
                                app.packageName,
                                Modifier.size(side)
                                    .onGloballyPositioned(taskbarIconCoordsSetter_023ba6(coords))
                                    .then(iconMaskModifier(widget.style.iconMask))
                                    .then(if (edit) Modifier else Modifier.pointerInput(app.packageName) {
                                        detectTapGestures(onTap = { onTap() }, onLongPress = { onLong() })
                                    }),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The children of a shape, each at its position inside the shape's content box. With a host, a
 * child takes taps and long-presses, and in edit mode it is dragged inside the shape.
 */
@Composable
private fun ShapeChildren(shape: WidgetData, children: List<WidgetData>, host: ShapeChildHost?) {
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize()) {
        for (child in children) {
            // Hidden children are drawn only while a host is in edit mode. Without a host they are
            // always skipped.
            if (child.hidden && host?.editMode != true) continue
            key(child.id) {
                // dragOff holds the distance dragged so far, on top of the stored child.x and
                // child.y, until the move is committed or the drag is reset.
                val dragOff = remember { mutableStateOf(Offset.Zero) }
                // A child counts as selected when it is the host's selected child or one of its
                // batch-selected ids.
                val selected = host != null && (child.id == host.selectedChildId || child.id in host.batchSelectedIds)
                val gestures = if (host == null) Modifier else Modifier
                    .pointerInput(child.id, host) {
                        detectTapGestures(onTap = ShapeChildItemTap(host, child), onLongPress = ShapeChildItemLongPress(child, host))
                    }
                    .then(if (!host.editMode) Modifier else Modifier.pointerInput(child.id, child.x, child.y) {
                        detectDragGestures(
                            onDragEnd = ShapeChildItemMoveCommit(host, child, dragOff),
                            onDragCancel = ShapeChildItemDragReset(dragOff),
                            onDrag = ShapeChildItemDragChange(dragOff),
                        )
                    })
                // The offset is read inside the offset lambda, so a drag moves the child in the
                // placement phase without recomposing it. Positions are in pixels inside the
                // shape's padded content box, matching shapeChildRect.
                Box(
                    Modifier
                        .offset { IntOffset((child.x + dragOff.value.x).roundToInt(), (child.y + dragOff.value.y).roundToInt()) }
                        .size(with(density) { child.width.toDp() }, with(density) { child.height.toDp() })
                        .then(gestures)
                        .then(if (selected) Modifier.border(1.5.dp, Color(0xFF4D9FFF), RoundedCornerShape(3.dp)) else Modifier),
                ) {
                    // The child is drawn without children or a host, so a shape placed inside a
                    // shape shows none of its own children.
                    WidgetView(child, Modifier.fillMaxSize())
                }
            }
        }
    }
}
