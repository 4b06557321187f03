/*
 * Draws notification cards that pop out next to an anchor rectangle: the first MESSAGE_ANCHOR
 * widget when one exists, otherwise a fixed icon drawn by FallbackAnchorIcon.
 * NotificationBubbleOverlay flattens and sorts every message, composes a card for each of the
 * first few and one summary card for the rest, and gives all of them the same iconRect lambda.
 * bubblePlacement reads that lambda and an animated slot number inside offset, so canvas pans and
 * slot changes move cards at layout time without recomposing them. Each card reports its laid-out
 * rectangle to NotificationHub under a key and passes the same key to ClearBubbleHitOnDispose.
 */
package com.talleto.launcher.notify

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.canvas.worldToScreen
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Caps the per-message cards; anything beyond is folded into one OverflowCard, so at most six
 * cards stack under an anchor.
 */
private const val MAX_BUBBLES = 5
/**
 * Fixed row width of a message card; placement uses the measured size, which includes this width.
 */
private val BubbleWidth = 232.dp
/**
 * Distance between the anchor edge and the nearest card, converted to pixels inside
 * bubblePlacement.
 */
private val BubbleGap = 8.dp
/**
 * Extra space between consecutive stacked cards, added once per slot.
 */
private val BubbleCardGap = 6.dp
/**
 * Minimum horizontal distance from either screen edge when a card's x is clamped.
 */
private val ScreenMargin = 10.dp

// 无自定义桌面的默认兜底提醒位：锚点放在屏幕右下角偏内一点
internal val FallbackAnchorSize = 56.dp
internal val FallbackMargin = 20.dp

/**
 * Colors are ARGB, so the leading byte is the alpha of each fill.
 */
private val CardBg = Color(0xF6FFFFFF)
private val TitleColor = Color(0xE61B1F27)
private val BodyColor = Color(0x8C1B1F27)
private val BadgeRed = Color(0xFFE5484D)
private val AnchorBg = Color(0xB31C2230)

/**
 * 消息气泡叠加层。
 *
 * 核心：气泡锚定 **桌面上的「消息气泡」组件**（WidgetType.MESSAGE_ANCHOR）——
 * 放哪个图标，气泡就从那个图标的位置弹出来；放在屏幕中央，就从中央弹出。
 * 锚点可以在画布里随便拖到任何位置，气泡会跟着。
 *
 * 兜底：只有当用户的桌面一个"消息气泡"组件都没加时，才退回到屏幕右下角的默认位置
 * （且该兜底位固定显示一个小图标并闪烁——它是"默认提醒位置"，不随画布变化）。
 *
 * 所有气泡都只出现在锚点附近一小块区域按事件分别弹出，绝不盖住整个桌面。
 */
@Composable
fun NotificationBubbleOverlay(
    widgets: List<WidgetData>,
    viewport: State<ViewportState>,
    notifications: Map<String, List<NotifyMessage>>,
    enabled: Boolean,
    editMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early composes nothing, so any cards already shown leave composition and their
    // dispose effects run.
    if (!enabled || editMode || notifications.isEmpty()) return
    BoxWithConstraints(modifier.fillMaxSize()) {
        val context = LocalContext.current
        val density = LocalDensity.current
        // Constraint values are pixels, and fillMaxSize makes them the overlay size, which serves
        // as the screen size below.
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        val screenCenter = Offset(screenW / 2f, screenH / 2f)
        // Recomputed only when the notifications map changes; the sorted list drives card order,
        // slot indexes and which message the overflow card opens.
        val all = remember(notifications) { notifications.values.flatten().sortedWith(PostedAtDescending()) }

        // ---- 锚点决策：有消息气泡组件 → 锚在组件位置；否则兜底到右下角默认位 ----
        val anchor = remember(widgets, screenW, screenH) {
            // Only the first MESSAGE_ANCHOR in list order is used; any further ones are ignored.
            val bubbleWidget = widgets.firstOrNull { it.type == WidgetType.MESSAGE_ANCHOR }
            if (bubbleWidget != null) {
                // 自定义桌面：锚在消息气泡组件上（组件的实时屏幕矩形，与桌面组件同一套坐标换算）
                BubbleAnchor(false, AnchorRectOfWidget(bubbleWidget, viewport, widgets, screenW, screenH, screenCenter))
            } else {
                // 没加消息气泡组件：默认提醒位置（屏幕右下角）
                BubbleAnchor(true, FallbackAnchorRect(density, screenW, screenH))
            }
        }

        // 兜底模式：固定小图标 + 闪烁（提醒你这里是默认位）
        if (anchor.fallback) {
            // Composed before the cards, so in this Box the cards draw on top of the icon.
            FallbackAnchorIcon(
                packageName = all.first().packageName,
                count = all.size,
                iconRect = anchor.iconRect,
                onClick = OpenFirstMessage(context, all),
            )
        }

        // 从锚点弹出的气泡：至多 MAX_BUBBLES 条 + 一条「还有 N 条未读」
        all.take(MAX_BUBBLES).forEachIndexed { index, msg ->
            key(msg.key) {
                // Keying by msg.key keeps each card's remembered animations with its message when
                // the order shifts, so a changed index animates instead of resetting.
                MessageBubbleCard(
                    message = msg,
                    iconRect = anchor.iconRect,
                    index = index,
                    screenW = screenW,
                    screenH = screenH,
                )
            }
        }
        // Example: eight messages give five cards plus an overflow card reading 3 unread.
        val extra = all.size - MAX_BUBBLES
        if (extra > 0) {
            key("overflow") {
                // Opens all[MAX_BUBBLES], the first message without its own card.
                OverflowCard(
                    count = extra,
                    iconRect = anchor.iconRect,
                    index = MAX_BUBBLES,
                    screenW = screenW,
                    screenH = screenH,
                    onClick = { openMessage(context, all[MAX_BUBBLES]) },
                )
            }
        }
    }
}

/** 组件的实时屏幕矩形（与桌面组件同一套坐标换算）。 */
internal fun screenRectOf(
    screenW: Float,
    screenH: Float,
    viewport: State<ViewportState>,
    screenCenter: Offset,
    w: WidgetData,
): Rect =
    if (w.pinned) {
        // Pinned widgets sit at a fraction of the screen and keep their unscaled size; pinXRatio
        // 0.25 on a 1080 px width gives left 270.
        val off = Offset(w.pinXRatio * screenW, w.pinYRatio * screenH)
        Rect(off.x, off.y, off.x + w.width, off.y + w.height)
    } else {
        // The viewport is read inside the rect lambda rather than when it is remembered. Because
        // offset calls it during layout, panning or zooming the canvas moves the bubbles without
        // re-keying the anchor.
        val vp = viewport.value
        // Unpinned widgets are mapped from world coordinates and sized by vp.scale; width 100 at
        // scale 1.5 spans 150 px.
        val tl = worldToScreen(vp, Offset(w.x, w.y), screenCenter)
        Rect(tl.x, tl.y, tl.x + w.width * vp.scale, tl.y + w.height * vp.scale)
    }

/** 把一张卡片的实时命中矩形注册到 NotificationHub。 */
private fun Modifier.bubbleHitReport(key: String): Modifier = onGloballyPositioned {
    // Reports the card's position and size in root coordinates after each placement; graphicsLayer
    // transforms applied after this modifier are not included.
    NotificationHub.updateBubbleRect(key, Rect(it.positionInRoot(), it.size.toSize()))
}

/** 从注册表里移除该卡片的命中矩形（卡片消失时调用）。 */
@Composable
private fun ClearBubbleHitOnDispose(key: String) {
    // The effect is keyed by key, so its disposal runs when the card leaves composition or the key
    // changes.
    DisposableEffect(key) { HitRectDisposable(key) }
}

/**
 * 气泡锚定：以锚点矩形为基准。锚在消息气泡组件时就是该组件；兜底时是默认提醒位小图标。
 * 锚点在屏幕下半部分时弹在其上方，否则弹在下方；横向以锚点中心对齐并限制在屏幕边距内；
 * 同方向多条用 slot 依次叠放不遮挡。
 */
private fun Modifier.bubblePlacement(
    iconRect: () -> Rect,
    slot: () -> Float,
    sizePx: IntSize,
    screenW: Float,
    screenH: Float,
): Modifier = offset {
    // Everything here runs in offset's placement block, so reading iconRect and slot re-places the
    // card on every change without recomposition.
    val icon = iconRect()
    val verticalGap = with(density) { BubbleGap.toPx() }
    val cardGap = with(density) { BubbleCardGap.toPx() }
    val eventW = sizePx.width.toFloat()
    val eventH = sizePx.height.toFloat()
    val margin = with(density) { ScreenMargin.toPx() }
    // Anchors in the lower half stack cards upward, others downward. Example: icon.top 1600, gap
    // 24, card height 150, card gap 18, slot 1 gives y = 1600 - 24 - 300 - 18 = 1258.
    val y = if (icon.center.y > screenH / 2f) {
        icon.top - verticalGap - eventH * (slot() + 1f) - cardGap * slot()
    } else {
        icon.bottom + verticalGap + (eventH + cardGap) * slot()
    }
    // Centers on the anchor, then clamps. coerceAtLeast keeps the upper bound from falling below
    // margin, which would make coerceIn throw for very wide cards. Example: screenW 1080, card
    // 696, margin 30, center 1000 gives 652, clamped to 354.
    val x = (icon.center.x - eventW / 2f)
        .coerceIn(margin, (screenW - eventW - margin).coerceAtLeast(margin))
    IntOffset(x.roundToInt(), y.roundToInt())
}

/**
 * One message card: placed by slot under the anchor, fading and scaling in, following a drag, and
 * opening the message on tap.
 */
@Composable
private fun MessageBubbleCard(
    message: NotifyMessage,
    iconRect: () -> Rect,
    index: Int,
    screenW: Float,
    screenH: Float,
) {
    // Used by the tap handler to open the message.
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // 卡片尺寸（用于算锚定偏移）
    var cardSize by remember { mutableStateOf(IntSize.Zero) }
    // 横滑拖拽位移（跟手）；松手时回弹或被后续飞出动画接管
    val dragX = remember { Animatable(0f) }
    // Drag offsets live in Animatables held here; in this file they are only read by graphicsLayer
    // and handed to the gesture handlers.
    val dragY = remember { Animatable(0f) }
    // 松手判定后的"飞出"进度：0→1，驱动向左/右飞出 + 淡出
    val settle = remember { Animatable(0f) }
    val flyX = remember { mutableStateOf(0f) } // 飞出的横向距离
    val flyY = remember { mutableStateOf(0f) } // 飞出的竖向距离
    // Entry progress driving alpha and a 0.85 to 1 scale; with damping 0.5 the spring overshoots 1
    // briefly, so the card swells slightly before settling.
    val appear = remember { Animatable(0f) }

    // 入场：弹出
    LaunchedEffect(Unit) {
        appear.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 420f))
    }
    // Starts at the first index, so a new card appears in its slot directly; only later index
    // changes animate.
    val animatedIndex = remember { Animatable(index.toFloat()) }
    // 顺位变化（前面的飞走/来新消息）：平滑移到新的一格
    LaunchedEffect(index) {
        animatedIndex.animateTo(index.toFloat(), spring(dampingRatio = 0.8f, stiffness = 380f))
    }
    // 卡片消失时清掉命中矩形
    ClearBubbleHitOnDispose(message.key)

    // Order matters: placement sets the layout position, the hit report reads it, then
    // graphicsLayer adds drag, fly-out and scale on top without changing the reported rectangle.
    val cardModifier = Modifier
        .onSizeChanged { cardSize = it }
        // 先按锚点对齐偏移，再叠加拖拽与入场缩放
        .bubblePlacement(iconRect, { animatedIndex.value }, cardSize, screenW, screenH)
        .bubbleHitReport(message.key)
        .graphicsLayer {
            // 跟手位移；飞出进度 settle 再把它推向屏外并淡出
            translationX = dragX.value + settle.value * flyX.value
            // Example: dragX 100, settle 0.5, flyX 800 gives translationX 500.
            translationY = dragY.value + settle.value * flyY.value
            alpha = appear.value * (1f - settle.value)
            val cardScale = 0.85f + 0.15f * appear.value
            scaleX = cardScale
            scaleY = cardScale
        }
        .pointerInput(message.key) {
            // Handlers are built from this card's state and scope; 64 dp is converted with the
            // pointer scope's density, and the detector restarts only if message.key changes.
            detectDragGestures(
                onDragEnd = MessageBubbleDragEnd(
                    dragX, dragY, 64.dp.toPx(), screenW, this, scope, flyX, flyY, settle, message,
                ),
                onDrag = MessageBubbleDrag(scope, dragX, dragY),
            )
        }

    // Box carries the placement and gesture modifiers while the Row inside holds the visible card.
    Box(cardModifier) {
        Row(
            modifier = Modifier
                .width(BubbleWidth)
                .clip(RoundedCornerShape(16.dp))
                .background(CardBg)
                .clickable { openMessage(context, message) }
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon pixel size is computed from the same 30 dp as its layout size; at density 3
            // this is 90.
            AppIcon(
                packageName = message.packageName,
                iconSizePx = with(density) { 30.dp.toPx() }.roundToInt(),
                modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // Falls back to the body, then a fixed label, when the title is null.
                Text(
                    text = message.title ?: message.text ?: "新消息",
                    color = TitleColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val body = message.text
                // The body line is shown only when a title exists too; otherwise the body is
                // already in the title line.
                if (message.title != null && body != null) {
                    Text(
                        text = body,
                        color = BodyColor,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** 跟在同一锚点下的「还有 N 条未读」收口卡片。 */
@Composable
private fun OverflowCard(
    count: Int,
    iconRect: () -> Rect,
    index: Int,
    screenW: Float,
    screenH: Float,
    onClick: () -> Unit,
) {
    // Starts at zero until the first measurement, then placement uses the real size.
    var cardSize by remember { mutableStateOf(IntSize.Zero) }
    // Callers pass MAX_BUBBLES, so this card takes the slot right after the last message card.
    val animatedIndex = remember { Animatable(index.toFloat()) }

    LaunchedEffect(index) {
        animatedIndex.animateTo(index.toFloat(), spring(dampingRatio = 0.8f, stiffness = 380f))
    }
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) { appear.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 420f)) }
    // The fixed key matches bubbleHitReport below; only one overflow card is composed at a time.
    ClearBubbleHitOnDispose("overflow")

    Box(
        modifier = Modifier
            .onSizeChanged { cardSize = it }
            .bubblePlacement(iconRect, { animatedIndex.value }, cardSize, screenW, screenH)
            .bubbleHitReport("overflow")
            .graphicsLayer {
                // No drag or fly-out here, so only the entry animation affects the layer.
                alpha = appear.value
                scaleX = 0.85f + 0.15f * appear.value
                scaleY = 0.85f + 0.15f * appear.value
            },
    ) {
        // The whole pill is the tap target, since clickable is on the Text itself.
        Text(
            text = "还有 $count 条未读",
            color = BodyColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(CardBg)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}

/** 默认提醒位的小图标：不随画布变化，固定在这里持续闪烁，有消息时一直亮着等你点。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FallbackAnchorIcon(
    packageName: String,
    count: Int,
    iconRect: () -> Rect,
    onClick: () -> Unit,
) {
    // Needed for the long-press Toast.
    val context = LocalContext.current
    // 持续呼吸闪烁，告知"这里是默认提醒位，点我"
    val blink = rememberInfiniteTransition(label = "fallbackAnchorBlink").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(450, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "fallbackAnchorBlinkPhase",
    ).value
    // 命中框与小图标一致，注册到 NotificationHub
    ClearBubbleHitOnDispose("fallback")
    // Hit report sits before size, so the registered rectangle is the 56 dp square at the offset
    // and excludes the blink scale.
    Box(
        modifier = Modifier
            .offset {
                // Read during layout, so the icon follows its rectangle without recomposition.
                val r = iconRect()
                IntOffset(r.left.roundToInt(), r.top.roundToInt())
            }
            .bubbleHitReport("fallback")
            .size(FallbackAnchorSize)
            .graphicsLayer {
                // blink runs 0 to 1 in 450 ms and back, a 900 ms cycle; alpha swings between 1 and
                // 0.6 and scale between 1 and 1.08.
                alpha = 1f - 0.4f * blink
                scaleX = 1f + 0.08f * blink
                scaleY = 1f + 0.08f * blink
            }
            .clip(CircleShape)
            .background(AnchorBg)
            .combinedClickable(
                onClick = onClick,
                onLongClick = {
                    Toast.makeText(
                        context,
                        "这是默认提醒位置（未添加消息气泡组件时显示）。编辑模式→添加→动态页「消息气泡」，放到哪里提醒就从哪里弹出",
                        Toast.LENGTH_LONG,
                    ).show()
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 复用桌面同一套图标组件
        AppIcon(
            packageName = packageName,
            modifier = Modifier
                .fillMaxSize()
                .padding(7.dp),
        )
        // 未读数角标
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(2.dp, (-2).dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BadgeRed)
                .padding(horizontal = 4.dp, vertical = 1.dp),
        ) {
            // Counts above 99 show as 99+ to keep the badge narrow.
            Text(
                text = if (count > 99) "99+" else count.toString(),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
