package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.ShapeChildHost
import com.talleto.launcher.widget.SimpleWidgetView
import com.talleto.launcher.widget.WidgetView
import kotlin.math.abs
import kotlin.math.roundToInt

/** The widget layer of the world canvas. Widgets are placed at their world coordinates inside one
 *  Box whose graphicsLayer maps the world onto the screen through the viewport.
 *
 *  Culled rendering: cull targets are recomputed from the viewport, and the set of composed
 *  widgets follows them a few widgets per frame. Before the first pass every widget is composed
 *  (visibleIds == null). */
@Composable
fun WidgetWorldLayer(
    viewport: State<ViewportState>,
    widgets: List<WidgetData>,
    editMode: Boolean,
    /** Single selected widget — frame + resize handles. */
    selectedId: String?,
    modifier: Modifier = Modifier,
    /** Batch-selected widgets: full frame in edit mode. */
    batchSelectedIds: Set<String> = emptySet(),
    /** Marquee band hits — light preview frame only. */
    marqueeHits: Set<String> = emptySet(),
    /** Shape being dropped onto: drawn with a drop-target ring. */
    dropTargetId: String? = null,
    /** Widget whose content is not drawn. */
    hiddenWidgetId: String? = null,
    /** Captured widget drawn by PetCarriedWidgetLayer instead. The slot keeps its gestures but
     *  draws no content, so exactly one surface draws the widget. */
    hiddenByPetId: String? = null,
    /** Widgets currently being dragged. Gets lift visuals. */
    draggingIds: Set<String> = emptySet(),
    /** Pet micro-offset per widget id, read while placing each widget. */
    petNudge: (String) -> Offset = { Offset.Zero },
    enteringId: String? = null,
    enteringExtra: Set<String> = emptySet(),
    exitingWidgets: List<WidgetData> = emptyList(),
    launchingId: String? = null,
    ringState: LongPressRingState,
    shapeChildrenProvider: (shapeId: String) -> List<WidgetData> = { emptyList() },
    /** Host for children drawn inside a shape. */
    childHost: ShapeChildHost? = null,
    onExitFinished: (String) -> Unit = {},
    onLaunchFinished: (String) -> Unit = {},
    onWidgetTap: (String) -> Unit,
    onWidgetDoubleTap: (String) -> Unit,
    onWidgetLongPress: (String) -> Unit,
    onWidgetDragStart: (String) -> Unit,
    onWidgetDrag: (String, Offset) -> Unit,
    onWidgetDragEnd: (String) -> Unit,
    onWidgetResizeStart: (String) -> Unit,
    onWidgetResize: (String, HandleCorner, Offset) -> Unit,
    onWidgetResizeEnd: (String) -> Unit = {},
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val screenCenter = Offset(constraints.maxWidth / 2f, constraints.maxHeight / 2f)
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        val cullTargets = remember { mutableStateOf<CullTargets?>(null) }
        val composedIds = remember { mutableStateOf<Set<String>?>(null) }
        // Recompute the cull targets whenever the viewport moves. The whole effect restarts when
        // the widget list or the screen size changes, so the targets never come from a stale list
        // or size.
        LaunchedEffect(widgets, screenW, screenH) {
            observeCullTargets(viewport, screenW, screenH, screenCenter, widgets, cullTargets)
        }
        // Move the composed set toward the targets a few widgets per frame, so a fast pan doesn't
        // compose or dispose everything in one frame; widgets inside the retain area stay.
        LaunchedEffect(cullTargets.value) {
            trackComposedIds(cullTargets, composedIds)
        }
        val visibleIds = composedIds.value
        // Only a change in the simple flag causes recomposition, not every scale change.
        val simpleMode by remember { derivedStateOf(WidgetSimpleModeCheck(viewport)) }

        Box(
            Modifier
                .fillMaxSize()
                // World → screen transform for the whole layer; widgets inside use world coordinates.
                .graphicsLayer {
                    val vp = viewport.value
                    // With the transform origin at the top-left, a world point p lands at origin +
                    // p * scale. This matches worldToScreen only while that mapping is a pure
                    // scale plus offset.
                    val origin = vp.worldToScreen(Offset.Zero, screenCenter)
                    translationX = origin.x
                    translationY = origin.y
                    scaleX = vp.scale
                    scaleY = vp.scale
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            // The selected widget sits on top of overlapping neighbours through its zIndex. The
            // slots keep the list order: moving the keyed slot of a widget selected by a drag
            // start would restart its gesture input and cancel that drag.
            for (w in widgets) {
                // A null visibleIds means no cull pass has run, so every widget is treated as
                // visible.
                val visible = visibleIds?.contains(w.id) != false
                if (!visible) continue
                key(w.id) {
                    WidgetSlot(
                        data = w,
                        screenW = screenW,
                        editMode = editMode,
                        selected = w.id == selectedId,
                        batchSelected = w.id in batchSelectedIds,
                        marqueeHit = w.id in marqueeHits,
                        dropTarget = w.id == dropTargetId,
                        hidden = w.id == hiddenWidgetId || w.id == hiddenByPetId,
                        dragging = w.id in draggingIds,
                        petNudge = petNudge,
                        entering = w.id == enteringId || w.id in enteringExtra,
                        launching = w.id == launchingId,
                        simple = simpleMode,
                        ringState = ringState,
                        viewport = viewport,
                        screenCenter = screenCenter,
                        onLaunchFinished = onLaunchFinished,
                        onWidgetTap = onWidgetTap,
                        onWidgetDoubleTap = onWidgetDoubleTap,
                        onWidgetLongPress = onWidgetLongPress,
                        onWidgetDragStart = onWidgetDragStart,
                        onWidgetDrag = onWidgetDrag,
                        onWidgetDragEnd = onWidgetDragEnd,
                        onWidgetResizeStart = onWidgetResizeStart,
                        onWidgetResize = onWidgetResize,
                        onWidgetResizeEnd = onWidgetResizeEnd,
                        shapeChildrenProvider = shapeChildrenProvider,
                        childHost = childHost,
                    )
                }
            }
            // Removed widgets still play their exit animation at their last position.
            for (ghost in exitingWidgets) {
                // A ghost whose id is back in the live list is skipped, so that id never gets two
                // slots.
                if (widgets.any { it.id == ghost.id }) continue
                // The "exit-" prefix keeps a ghost's key apart from a live slot keyed by the same
                // id.
                key("exit-${ghost.id}") {
                    WidgetSlot(
                        data = ghost,
                        screenW = screenW,
                        editMode = false,
                        selected = false,
                        batchSelected = false,
                        marqueeHit = false,
                        dropTarget = false,
                        hidden = false,
                        dragging = false,
                        entering = false,
                        exiting = true,
                        launching = false,
                        simple = false,
                        ringState = ringState,
                        viewport = viewport,
                        screenCenter = screenCenter,
                        onExitFinished = onExitFinished,
                        onWidgetTap = {},
                        onWidgetDoubleTap = {},
                        onWidgetLongPress = {},
                        onWidgetDragStart = {},
                        onWidgetDrag = { _, _ -> },
                        onWidgetDragEnd = {},
                        onWidgetResizeStart = {},
                        onWidgetResize = { _, _, _ -> },
                        onWidgetResizeEnd = {},
                    )
                }
            }
        }
    }
}

/** Draws the widget a pet is carrying with the same world transform as WidgetWorldLayer, so it
 *  lines up with its slot. Only the carried widget is drawn, without WidgetSlot and without
 *  gestures of its own. */
@Composable
fun PetCarriedWidgetLayer(
    viewport: State<ViewportState>,
    data: WidgetData?,
    petNudge: (String) -> Offset,
    modifier: Modifier = Modifier,
) {
    // With nothing carried, nothing is composed.
    if (data == null) return
    BoxWithConstraints(modifier.fillMaxSize()) {
        val screenCenter = Offset(constraints.maxWidth / 2f, constraints.maxHeight / 2f)
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val vp = viewport.value
                    val origin = vp.worldToScreen(Offset.Zero, screenCenter)
                    translationX = origin.x
                    translationY = origin.y
                    scaleX = vp.scale
                    scaleY = vp.scale
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            val density = LocalDensity.current
            // World position plus the pet's current micro-offset, as in WidgetSlot.
            Box(
                Modifier
                    .offset {
                        // The nudge is read in the offset lambda, so it is applied at layout time
                        // on every layout pass.
                        val nudge = petNudge(data.id)
                        IntOffset(
                            (data.x + nudge.x).roundToInt(),
                            (data.y + nudge.y).roundToInt(),
                        )
                    }
                    .requiredSize(density.run { data.width.toDp() }, density.run { data.height.toDp() }),
            ) {
                WidgetView(data, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun WidgetSlot(
    data: WidgetData,
    screenW: Float,
    editMode: Boolean,
    selected: Boolean,
    batchSelected: Boolean,
    marqueeHit: Boolean,
    dropTarget: Boolean,
    hidden: Boolean,
    dragging: Boolean,
    petNudge: (String) -> Offset = { Offset.Zero },
    entering: Boolean,
    exiting: Boolean = false,
    launching: Boolean,
    simple: Boolean,
    ringState: LongPressRingState,
    viewport: State<ViewportState>,
    screenCenter: Offset,
    onExitFinished: (String) -> Unit = {},
    onLaunchFinished: (String) -> Unit = {},
    onWidgetTap: (String) -> Unit,
    onWidgetDoubleTap: (String) -> Unit,
    onWidgetLongPress: (String) -> Unit,
    onWidgetDragStart: (String) -> Unit,
    onWidgetDrag: (String, Offset) -> Unit,
    onWidgetDragEnd: (String) -> Unit,
    onWidgetResizeStart: (String) -> Unit,
    onWidgetResize: (String, HandleCorner, Offset) -> Unit,
    onWidgetResizeEnd: (String) -> Unit = {},
    shapeChildrenProvider: (String) -> List<WidgetData> = { emptyList() },
    childHost: ShapeChildHost? = null,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    // 状态栏形 widget 横跨全屏宽，x 钉到 0。
    val statusBar = data.isStatusBarShape
    // A status-bar shape ignores data.x and always starts at world x 0.
    val slotX = if (statusBar) 0f else data.x
    val slotW = density.run { (if (statusBar) screenW else data.width).toDp() }
    val slotH = density.run { data.height.toDp() }

    // Only shapes host children.
    val children = if (data.type == WidgetType.SHAPE) shapeChildrenProvider(data.id) else emptyList()
    val hasChildren = children.isNotEmpty()

    // Latest values for the hit test, which outlives recompositions.
    val latestWidget by rememberUpdatedState(data)
    // The pointer handlers are not keyed on children, so the hit test reads the latest list
    // through this state.
    val latestChildren by rememberUpdatedState(children)
    // true while a pointer went down on a child, so this slot's own tap/long-press can yield to it.
    var downOnChild by remember { mutableStateOf(false) }
    var downOnTaskbarIcon by remember { mutableStateOf(false) }

    // Slot-local position → root (screen) position.
    val toRoot = remember(data.id, data.x, data.y, screenCenter) {
        { local: Offset ->
            viewport.value.worldToScreen(Offset(slotX + local.x, data.y + local.y), screenCenter)
        }
    }
    val listensDoubleTap = !editMode && data.events?.doubleTap != null

    // Whether a slot-local point lies on one of the shape's children.
    val hitTestChild: (Offset) -> Boolean = { point ->
        val kids = latestChildren
        if (kids.isEmpty()) {
            false
        } else {
            // Child coordinates are relative to the shape's padded content. With padding 8, a
            // child at x 10 and width 40 covers slot x 18..58, both ends inclusive.
            val inner = latestWidget.style.contentPadding
            kids.any { child ->
                val left = child.x + inner; val top = child.y + inner
                point.x in left..(left + child.width) && point.y in top..(top + child.height)
            }
        }
    }

    // Enter, exit and launch animation drivers.
    val openProgress = remember { Animatable(if (entering) 0f else 1f) }
    // 入场一次性：Unit key = 仅首次 composition 时跑一次，之后静止。
    LaunchedEffect(Unit) {
        // A damping ratio below 1 overshoots past 1, which gives the entrance bounce.
        if (entering) openProgress.animateTo(1f, spring(stiffness = 420f, dampingRatio = 0.62f))
    }
    val exitProgress = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        if (exiting) {
            exitProgress.animateTo(0f, tween(200, easing = emphasizedEasing))
            // Runs only after the full shrink. If the slot leaves composition first, the effect is
            // cancelled and this is never called.
            onExitFinished(data.id)
        }
    }
    val launchProgress = remember { Animatable(0f) }
    LaunchedEffect(launching) {
        if (launching) {
            launchProgress.animateTo(1f, tween(320, easing = emphasizedEasing))
            // As with exit, this is not called when the slot is disposed mid-launch.
            onLaunchFinished(data.id)
        } else if (launchProgress.value > 0f) {
            // Reset once the launch is over.
            launchProgress.snapTo(0f)
        }
    }
    var pressed by remember { mutableStateOf(false) }
    val liftScale by animateFloatAsState(
        targetValue = when {
            // 状态栏形不参与拖动/按压动感，固定缩放 1。
            statusBar -> 1f
            dragging -> 1.06f
            pressed -> 0.96f
            else -> 1f
        },
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 900f,
        ),
        label = "widgetFeedbackScale",
    )
    val liftElevationDp by animateFloatAsState(
        targetValue = if (dragging) 14f else 0f,
        animationSpec = tween(160),
        label = "widgetLiftElevation",
    )

    Box(
        Modifier
            // World position plus the pet's micro-offset.
            .offset {
                val nudge = petNudge(data.id)
                IntOffset(
                    (slotX + nudge.x).roundToInt(),
                    (data.y + nudge.y).roundToInt(),
                )
            }
            .requiredSize(slotW, slotH)
            // Selected widget draws on top, so its handles aren't covered by a neighbour.
            .zIndex(if (selected) 1f else 0f)
            .graphicsLayer {
                // 累乘所有动画因子：entering bounce + exiting shrink + launching grow + dragging
                // /pressed lift。状态栏形不缩放。
                val baseOpen = 0.2f * openProgress.value + 0.8f
                val exitFactor = exitProgress.value * 0.45f + 0.55f
                val launchFactor = 1f + 0.45f * launchProgress.value
                val s = if (statusBar) {
                    1f
                } else {
                    liftScale * baseOpen * exitFactor * launchFactor
                }
                scaleX = s; scaleY = s
                // Fades in on enter, out on exit and while launching.
                alpha = openProgress.value * exitProgress.value * (1f - launchProgress.value)
            }
            .then(
                if (dragging)
                    Modifier.shadow(
                        elevation = liftElevationDp.dp,
                        shape = RoundedCornerShape(14.dp),
                        clip = false,
                    )
                else Modifier,
            )
            // Press tracking: whether the press landed on a child, and the pressed look.
            .pointerInput(data.id) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler see the down even after another
                    // handler has consumed it. downOnChild is then set for every press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    downOnChild = hitTestChild(down.position)
                    // This is set only for status-bar shapes. It lets a long-press on one of their
                    // children still reach the slot.
                    downOnTaskbarIcon = downOnChild && data.isStatusBarShape
                    pressed = true
                    waitForUpOrCancellation()
                    // Reset on both lift and cancel, so pressed never sticks at 0.96.
                    pressed = false
                }
            }
            // Drag-to-move in edit mode. Shapes with children leave presses on a child to the child.
            .pointerInput(editMode, data.id, hasChildren) {
                // Outside edit mode this handler installs nothing. The key restarts it when the
                // mode flips.
                if (editMode) {
                    if (hasChildren) {
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // A press on a child returns without consuming anything, so the
                            // child's own handling gets it.
                            if (hitTestChild(down.position)) return@awaitEachGesture
                            // Consumes moves while waiting for touch slop. A lift or cancel before
                            // slop returns null and starts no drag.
                            val start = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
                                ?: return@awaitEachGesture
                            onWidgetDragStart(data.id)
                            drag(start.id) { change -> onWidgetDrag(data.id, change.positionChange()) }
                            // Runs whether drag ends by lift or by cancellation of the pointer, so
                            // every start gets exactly one end.
                            onWidgetDragEnd(data.id)
                        }
                    } else {
                        detectDragGestures(
                            onDragStart = { onWidgetDragStart(data.id) },
                            onDragEnd = { onWidgetDragEnd(data.id) },
                            onDragCancel = { onWidgetDragEnd(data.id) },
                            onDrag = { _, drag ->
                                onWidgetDrag(data.id, drag)
                            },
                        )
                    }
                }
            }
            // Tap / double-tap / long-press with the long-press ring.
            .pointerInput(data.id, editMode, listensDoubleTap) {
                if (editMode) {
                    detectTapGesturesWithRing(
                        ringState,
                        toRoot,
                        view,
                        { if (!downOnChild) onWidgetTap(data.id) },
                        null,
                        { if (!downOnChild || downOnTaskbarIcon) onWidgetLongPress(data.id) },
                        false,
                    )
                } else {
                    val onDoubleTap: (() -> Unit)? = if (listensDoubleTap) {
                        { if (!downOnChild) onWidgetDoubleTap(data.id) }
                    } else {
                        null
                    }
                    detectTapGesturesWithRing(
                        ringState,
                        toRoot,
                        view,
                        { if (!downOnChild) onWidgetTap(data.id) },
                        onDoubleTap,
                        { if (!downOnChild || downOnTaskbarIcon) onWidgetLongPress(data.id) },
                        false,
                    )
                }
            },
    ) {
        // A hidden slot still has its gestures, frames and handles; only the content is skipped.
        if (!hidden) {
            // The selected or dragged widget always keeps the full view, even when zoomed out.
            if (simple && !selected && !dragging) {
                // 远景简化视图。
                SimpleWidgetView(data, Modifier.fillMaxSize())
            } else {
                WidgetView(data, Modifier.fillMaxSize(), children, childHost)
            }
        }

        if (selected && editMode) {
            SelectionChrome(
                onResizeStart = { onWidgetResizeStart(data.id) },
                onResize = { c, d -> onWidgetResize(data.id, c, d) },
                onResizeEnd = { onWidgetResizeEnd(data.id) },
                viewport = viewport,
            )
        } else if (batchSelected && editMode) {
            // Batch selection frame.
            Box(
                Modifier
                    .fillMaxSize()
                    .border(1.5.dp, Color(0xFF4D9FFF), RoundedCornerShape(3.dp)),
            )
        } else if (marqueeHit) {
            // Marquee preview frame.
            Box(
                Modifier
                    .fillMaxSize()
                    .border(1.dp, Color(0xFF4D9FFF).copy(alpha = 0.6f), RoundedCornerShape(3.dp)),
            )
        }
        // Drop-target ring, drawn above the content. The Box has no input handling.
        if (dropTarget) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { }
                    .border(
                        width = 2.dp,
                        color = Color(0xFF34C759),
                        shape = RoundedCornerShape(6.dp),
                    ),
            )
        }
    }
}

@Composable
private fun SelectionChrome(
    onResizeStart: () -> Unit,
    onResize: (HandleCorner, Offset) -> Unit,
    onResizeEnd: () -> Unit,
    viewport: State<ViewportState>,
) {
    val accent = Color(0xFF4D9FFF)
    val handleSizeDp = 12.dp
    // A press within this radius of a handle's centre grabs the handle.
    val claimRadiusPx = with(LocalDensity.current) { 15.dp.toPx() }
    Box(
        Modifier
            .fillMaxSize()
            .border(1.dp, accent, RoundedCornerShape(2.dp)),
    ) {
        for (corner in HandleCorner.values()) {
            // The handle's own layout coordinates, refreshed on every layout pass.
            var handleCoords by remember(corner) { mutableStateOf<LayoutCoordinates?>(null) }
            Box(
                Modifier
                    .align(corner.alignment)
                    .size(26.dp)
                    .onGloballyPositioned { handleCoords = it }
                    .pointerInput(corner, claimRadiusPx) {
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // A press that arrives before the first layout is ignored.
                            val coords = handleCoords ?: return@awaitEachGesture
                            val center = Offset(coords.size.width / 2f, coords.size.height / 2f)
                            if ((down.position - center).getDistance() > claimRadiusPx) return@awaitEachGesture
                            // Consume the down so the canvas underneath doesn't pan during the resize.
                            down.consume()
                            onResizeStart()
                            // Positions are taken in root coordinates because the handle itself
                            // moves as the widget resizes, and local positions would drift with
                            // it.
                            var last = coords.localToRoot(down.position)
                            try {
                                drag(down.id) { change ->
                                    val root = coords.localToRoot(change.position)
                                    // Screen delta → world delta.
                                    onResize(corner, (root - last) / viewport.value.scale)
                                    last = root
                                    change.consume()
                                }
                            } finally {
                                // Runs on lift, cancel and coroutine cancellation alike, so each
                                // resize start gets an end.
                                onResizeEnd()
                            }
                        }
                    },
                contentAlignment = corner.alignment,
            ) {
                Box(
                    Modifier
                        .size(handleSizeDp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(1.5.dp, accent, CircleShape),
                )
            }
        }
    }
}

/** Per-axis snap + align guides. One pass over the neighbours picks the closest edge/centre
 *  match for each axis independently. */
fun computeSnapAndGuides(
    rawX: Float,
    rawY: Float,
    w: Float,
    h: Float,
    others: List<WidgetData>,
    snapStep: Float,
    threshold: Float,
    snapEnabled: Boolean,
    guidesEnabled: Boolean,
): SnapResult {
    var x = rawX
    var y = rawY
    val guides = mutableListOf<AlignGuide>()
    if (guidesEnabled && others.isNotEmpty()) {
        // Vertical guide (alignment on X)
        val myXs = floatArrayOf(x, x + w / 2f, x + w)
        // Starting at threshold means only matches strictly closer than threshold are taken, and
        // ties keep the first one found.
        var bestDx = threshold; var shiftX = 0f; var bestTargetX = 0f
        for (o in others) {
            val oxs = floatArrayOf(o.x, o.x + o.width / 2f, o.x + o.width)
            for (a in 0..2) for (b in 0..2) {
                val d = abs(myXs[a] - oxs[b])
                // Example: x 98 with a neighbour's left edge at 100 gives d 2 and a shift of +2,
                // and the guide sits at 100.
                if (d < bestDx) { shiftX = oxs[b] - myXs[a]; bestTargetX = oxs[b]; bestDx = d }
            }
        }
        // Only true if some match beat the threshold. Otherwise x is left as given.
        if (bestDx < threshold) {
            x += shiftX
            guides.add(AlignGuide(true, bestTargetX))
        }
        // Horizontal guide (alignment on Y)
        val myYs = floatArrayOf(y, y + h / 2f, y + h)
        var bestDy = threshold; var shiftY = 0f; var bestTargetY = 0f
        for (o in others) {
            val oys = floatArrayOf(o.y, o.y + o.height / 2f, o.y + o.height)
            for (a in 0..2) for (b in 0..2) {
                val d = abs(myYs[a] - oys[b])
                if (d < bestDy) { shiftY = oys[b] - myYs[a]; bestTargetY = oys[b]; bestDy = d }
            }
        }
        if (bestDy < threshold) {
            y += shiftY
            guides.add(AlignGuide(false, bestTargetY))
        }
    }
    // Grid snap only on axes without an align guide.
    if (snapEnabled) {
        // Example: x 47 with step 20 snaps to 40. snapStep must be nonzero here, because 0 gives
        // NaN and roundToInt throws on NaN.
        if (guides.none { it.vertical }) x = (x / snapStep).roundToInt() * snapStep
        if (guides.none { !it.vertical }) y = (y / snapStep).roundToInt() * snapStep
    }
    return SnapResult(x, y, guides)
}
