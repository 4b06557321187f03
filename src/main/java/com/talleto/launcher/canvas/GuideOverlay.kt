/*
 * Draws a first-run guide layer that dims the screen, cuts a hole over the current step's target,
 * rings it with a pulsing amber outline, and shows a card with a tip and a skip action. The step
 * and target rectangles become a list of holes. From those holes come both the dimming path in the
 * Canvas and a set of touch-blocking boxes that cover everything outside the holes. Taps inside a
 * hole reach the real UI underneath. Overlay size and card bounds are written by layout callbacks
 * and read on the next composition, so the first frame has neither. Holes are compared against the
 * overlay's own size while card bounds come from root coordinates, so they line up only when the
 * overlay sits at the root origin.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** 居中的白色提示文字；big 时字号、字重和行高更大。 */
@Composable
fun OneTapHint(text: String, big: Boolean = false) {
    // Big and normal styles differ only in size, weight and line height; both are white and
    // centred.
    Text(
        text,
        color = Color.White,
        fontSize = if (big) 17.sp else 14.sp,
        fontWeight = if (big) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = if (big) 24.sp else 20.sp
    )
}

/**
 * 首次启动的引导遮罩，按步骤逐步指向目标。
 *  0 长按空白开编辑   1 点工具栏「设置」   2 点「外观与壁纸」
 *  3 点「查看网络主题」   其余 完成
 *
 * 遮罩挖洞露出当前目标，并用一圈脉动高亮环指向它。
 *
 * @param targets  各步骤目标 id 的矩形（0 长按/1 设置按钮/2 外观/3 网络主题）
 * @param sheetOpen 设置抽屉此刻是否打开
 * @param sheetPage 抽屉当前页（null=主页、1=外观页）
 */
@Composable
fun FirstRunGuideOverlay(
    step: Int,
    targets: Map<Int, Rect>,
    sheetOpen: Boolean,
    sheetPage: Int?,
    blankBlockers: () -> List<Rect>,
    onSkip: () -> Unit,
) {
    val density = LocalDensity.current
    // Stays Size.Zero until the first layout pass; while it is zero there is no spotlight, targets
    // count as off screen, and no blockers are built.
    var overlaySize by remember { mutableStateOf(Size.Zero) }
    var cardBounds by remember { mutableStateOf<Rect?>(null) }

    // 脉动高亮环。
    val pulse = rememberInfiniteTransition(label = "guidePulse")
    // Alpha swings between 0.4 and 1 over 650 ms each way, so one full pulse takes 1.3 s.
    val ringAlpha by pulse.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "guideRing"
    )

    // 第一步专用入场光圈：
    // 1. 先等待 5 秒，此时圆形洞大到覆盖整个屏幕；
    // 2. 随后圆形洞在 750ms 内缩小到最终的提示圈大小；
    // 3. 缩完后保留提示圈和描边。
    var introStarted by remember { mutableStateOf(false) }
    val introProgress = remember { Animatable(0f) }
    // Keyed on Unit, so the 5 s wait and the 750 ms shrink run once when the overlay enters
    // composition and do not restart when step changes.
    LaunchedEffect(Unit) {
        if (introStarted) return@LaunchedEffect
        introStarted = true
        delay(5_000)
        introProgress.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
    }
    // Only step 0 follows the intro progress; every other step is treated as already finished.
    val introP = if (step == 0) introProgress.value else 1f
    // The step 0 ring fades in over the last quarter of the shrink; at introP 0.875 this gives
    // (0.875 − 0.75) / 0.25 = 0.5.
    val introRingFade = if (step == 0) ((introP - 0.75f) / 0.25f).coerceIn(0f, 1f) else 1f

    // 光圈位置：优先放在卡片下方；不合适时依次尝试卡片上方、左右两侧、屏幕下部和上部，
    // 都不合适时夹在允许的纵向范围内。
    val spotlight: Rect? =
        if (step != 0 || overlaySize.width <= 0f) null
        else {
            // The spotlight is a 54 dp radius circle whose centre must keep the whole circle
            // between 96 dp from the top and 132 dp from the bottom.
            val r = with(density) { 54.dp.toPx() }
            val margin = with(density) { 18.dp.toPx() }
            val topBlockers = blankBlockers()
            val maxY = overlaySize.height - with(density) { 132.dp.toPx() }
            val minY = with(density) { 96.dp.toPx() }
            // A candidate centre is accepted only when the circle's bounding square, widened by
            // the 18 dp margin, overlaps neither the card nor any rectangle from blankBlockers,
            // which is read again on each composition.
            fun fitsCenter(cx: Float, cy: Float): Boolean {
                if (cy + r > maxY || cy - r < minY) return false
                cardBounds?.let { card ->
                    if (cx + r > card.left - margin && cx - r < card.right + margin && cy + r > card.top - margin && cy - r < card.bottom + margin) return false
                }
                return topBlockers.none { b ->
                    cx + r > b.left - margin && cx - r < b.right + margin && cy + r > b.top - margin && cy - r < b.bottom + margin
                }
            }

            // Before the card has been measured, its bottom is assumed at 50% and its top at 35%
            // of the overlay height.
            val cardBottom = cardBounds?.bottom ?: (overlaySize.height * 0.5f)
            val cardTop = cardBounds?.top ?: (overlaySize.height * 0.35f)
            val preferredY = cardBottom + with(density) { 100.dp.toPx() }
            // Candidates are tried in order. Example: at height 2000 px and 3 px per dp, the
            // allowed centre range is 450 to 1442 px; with the card bottom at 900 the first
            // candidate is 1200 and is kept unless it touches the card or a blocker.
            val candidates = listOf(
                overlaySize.width * 0.5f to preferredY, // 卡片下方
                overlaySize.width * 0.5f to (cardTop - with(density) { 100.dp.toPx() }), // 卡片上方
                overlaySize.width * 0.30f to (cardBottom + with(density) { 110.dp.toPx() }),
                overlaySize.width * 0.70f to (cardBottom + with(density) { 110.dp.toPx() }),
                overlaySize.width * 0.5f to overlaySize.height * 0.78f,
                overlaySize.width * 0.5f to overlaySize.height * 0.26f
            )
            val center = candidates.firstOrNull { (x, y) -> fitsCenter(x, y) }
                ?: (overlaySize.width * 0.5f to preferredY.coerceAtMost(maxY - r).coerceAtLeast(minY + r))
            Rect(center.first - r, center.second - r, center.first + r, center.second + r)
        }

    // 入场动画中的光圈：以最终位置为圆心，半径从屏幕对角线长度缩到最终半径。
    val spotlightRendered: Rect? = spotlight?.let { finalR ->
        if (introP >= 1f) finalR else {
            val c = finalR.center
            val finalRadius = finalR.width / 2f
            val diagonal = sqrt(overlaySize.width * overlaySize.width + overlaySize.height * overlaySize.height)
            // The radius goes linearly from the screen diagonal down to the final radius. With a
            // final radius of 162, a diagonal of 2200 and introP 0.5, the radius is 162 + 2038 ×
            // 0.5 = 1181. A circle as wide as the diagonal, centred anywhere on screen, covers the
            // whole screen.
            val radius = finalRadius + (diagonal - finalRadius) * (1f - introP)
            Rect(c.x - radius, c.y - radius, c.x + radius, c.y + radius)
        }
    }

    // Steps 0, 1 and any step above 3 map to id 0. Step 1 reads targets[1] directly when it builds
    // its hole.
    val targetId = when (step) { 2 -> 2; 3 -> 3; else -> 0 }
    // The target must reach at least 60 px (raw pixels, not dp) past the top and bottom edges. A
    // missing target or an unmeasured overlay counts as off screen.
    val targetOnScreen = targets[targetId]?.let { r ->
        overlaySize.height > 0f && r.top < overlaySize.height - 60f && r.bottom > 60f
    } ?: false
    // 设置抽屉已打开但目标不在屏幕内时，整层不画遮罩也不拦截指针，让面板自己滚动。
    val sheetScrollFree = (step == 2 || step == 3) && sheetOpen && !targetOnScreen

    // The step conditions exclude one another, so there is at most one hole. Each hole is grown by
    // 5 dp so the outline does not sit on the target's edge. Steps above 3 yield no hole and get a
    // full dim.
    val holes = buildList {
        // 第一步用圆形光圈；其余步骤挖出当前目标。
        spotlightRendered?.let { add(it) }
        if (step == 1) targets[1]?.let { add(it) }
        if (step == 2 && sheetOpen && sheetPage == null && targetOnScreen) targets[2]?.let { add(it) }
        if (step == 3 && sheetOpen && sheetPage == 1 && targetOnScreen) targets[3]?.let { add(it) }
    }.map { it.inflate(with(density) { 5.dp.toPx() }) }

    // 指针拦截区：用围绕各洞的矩形块盖住洞以外的区域。洞的位置不被覆盖，
    // 点击能落到下层真实按钮；洞之外的区域吞掉所有指针，不让底下的桌面拿到。
    val blockers = remember(holes, overlaySize, sheetScrollFree) {
        if (sheetScrollFree) emptyList<Rect>()
        else if (overlaySize.width <= 0f || overlaySize.height <= 0f) emptyList() else {
            val w = overlaySize.width
            val h = overlaySize.height
            // Holes are clipped to the overlay, and any hole thinner than 1 px after clipping is
            // dropped.
            val clipped = holes.mapNotNull { hole ->
                val l = hole.left.coerceAtLeast(0f)
                val t = hole.top.coerceAtLeast(0f)
                val r = hole.right.coerceAtMost(w)
                val b = hole.bottom.coerceAtMost(h)
                if (r - l < 1f || b - t < 1f) null else Rect(l, t, r, b)
            }
            // Sweeps holes from top to bottom. For a hole (100, 300, 400, 500) on a 1080 × 2000
            // overlay it emits a band above (0, 0, 1080, 300), a left strip (0, 300, 100, 500), a
            // right strip (400, 300, 1080, 500) and a band below (0, 500, 1080, 2000). A hole that
            // spans the whole overlay emits nothing, so early in the step 0 intro nothing is
            // blocked.
            val out = mutableListOf<Rect>()
            var cursorY = 0f
            for (hole in clipped.sortedBy { it.top }) {
                if (hole.top > cursorY) out += Rect(0f, cursorY, w, hole.top) // 洞上方整段空白
                if (hole.left > 0f) out += Rect(0f, hole.top, hole.left, hole.bottom) // 洞左侧
                if (hole.right < w) out += Rect(hole.right, hole.top, w, hole.bottom) // 洞右侧
                // Taking the max keeps cursorY from moving back up when a later hole ends above an
                // earlier one.
                cursorY = maxOf(cursorY, hole.bottom)
            }
            if (cursorY < h) out += Rect(0f, cursorY, w, h) // 最后一个洞下方
            out
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { overlaySize = it.size.toSize() },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            if (sheetScrollFree) {
                // 目标不可见时，整层交给底下设置页原生滚动；不画全屏灰遮罩。
            } else if (holes.isEmpty()) {
                // 没有有效洞时画满屏遮罩。
                drawRect(Color.Black.copy(alpha = 0.72f))
            } else {
                // 挖洞：洞以外铺满遮罩，洞内透明。
                val normalHoleRadius = 14.dp.toPx()
                val path = Path().apply {
                    // With even-odd filling, the area inside both the full-screen rectangle and a
                    // hole is left unpainted, which is what makes the hole transparent.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(Offset.Zero, size))
                    if (spotlightRendered != null) {
                        // When there is a spotlight, it is the only entry in holes, so the first
                        // element is the circle itself.
                        addOval(holes.first())
                    } else {
                        holes.forEach { hole ->
                            addRoundRect(RoundRect(hole, CornerRadius(normalHoleRadius)))
                        }
                    }
                }
                drawPath(path, Color.Black.copy(alpha = 0.72f))
                // 每个洞外画一圈淡的宽光晕和一圈细描边，透明度随脉动变化；
                // 第一步的圆环在入场动画末段才淡入。
                holes.forEach { hole ->
                    val w = 6.dp.toPx()
                    if (spotlightRendered != null) {
                        // The stroke is centred on its radius, so the 6 dp glow sits between 6 and
                        // 12 dp outside the hole and is drawn at 35% of the pulse alpha.
                        drawCircle(
                            color = Color(0xFFFFC24B).copy(alpha = ringAlpha * 0.35f * introRingFade),
                            radius = hole.width / 2f + 1.5f * w,
                            center = hole.center,
                            style = Stroke(w)
                        )
                        drawCircle(
                            color = Color(0xFFFFC24B).copy(alpha = ringAlpha * introRingFade),
                            radius = hole.width / 2f,
                            center = hole.center,
                            style = Stroke(2.5.dp.toPx())
                        )
                    } else {
                        // The glow rectangle is grown by 9 dp, leaving a gap of about 6 dp between
                        // the glow and the thin outline.
                        val glow = hole.inflate(1.5f * w)
                        drawRoundRect(
                            color = Color(0xFFFFC24B).copy(alpha = ringAlpha * 0.35f),
                            topLeft = glow.topLeft, size = glow.size,
                            cornerRadius = CornerRadius(20.dp.toPx()), style = Stroke(w)
                        )
                        drawRoundRect(
                            color = Color(0xFFFFC24B).copy(alpha = ringAlpha),
                            topLeft = hole.topLeft, size = hole.size,
                            cornerRadius = CornerRadius(14.dp.toPx()), style = Stroke(2.5.dp.toPx())
                        )
                    }
                }
            }
        }

        // 事件拦截：每个拦截块各自挂一个 pointerInput，吞掉落在块内的整段手势；
        // 洞内没有拦截块，点击自然落到下层。洞覆盖整屏时 blockers 为空，不拦截任何指针。
        blockers.forEach { block ->
            Box(
                Modifier
                    .offset { IntOffset(block.left.roundToInt(), block.top.roundToInt()) }
                    .size(with(density) { block.width.toDp() }, with(density) { block.height.toDp() })
                    .pointerInput(Unit) {
                        // 按下后消费整段手势直到所有指针抬起；
                        // requireUnconsumed = false 让已被消费的按下也同样被吞掉。
                        awaitEachGesture {
                            // Each gesture ends only after an event in which no pointer is still
                            // pressed. Until then every change is consumed, including moves and
                            // extra fingers.
                            awaitFirstDown(requireUnconsumed = false)
                            do {
                                val ev: PointerEvent = awaitPointerEvent()
                                ev.changes.forEach { it.consume() }
                            } while (ev.changes.any { it.pressed })
                        }
                    }
            )
        }

        val cardModifier = when (step) {
            // In step 0 the card's top is set to 20% of the overlay height; before the first
            // measurement that is 0.
            0 -> Modifier
                .align(Alignment.TopCenter)
                .padding(start = 32.dp, top = with(density) { (overlaySize.height * 0.2f).toDp() }, end = 32.dp)
            1 -> Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 90.dp)
            else -> {
                // 目标在屏幕上半时卡片放到底部，否则放到顶部，避免压住目标。
                val tr = targets[targetId]
                // When the target's centre is in the upper half, the card goes to the bottom;
                // otherwise it goes to the top, so it does not cover the target. With no target it
                // defaults to the top.
                if (tr != null && overlaySize.height > 0f && tr.center.y < overlaySize.height * 0.5f) {
                    Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, bottom = 48.dp, end = 24.dp)
                } else {
                    Modifier.align(Alignment.TopCenter).padding(start = 24.dp, top = 90.dp, end = 24.dp)
                }
            }
        }
        Column(modifier = cardModifier, horizontalAlignment = Alignment.CenterHorizontally) {
            // Card bounds are taken after the background and border but before the inner padding,
            // so they cover the whole visible card.
            Column(
                modifier = Modifier
                    .background(Color(0xD91E232B), RoundedCornerShape(18.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(18.dp))
                    // 卡片位置用于让第一步光圈避开卡片。
                    .onGloballyPositioned { cardBounds = it.boundsInRoot() }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title shows step + 1, so step 1 reads as step 2.
                Text(
                    if (step == 0) "欢迎使用无疆桌面" else "第 ${step + 1} 步",
                    color = Color.White,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                // The hint to scroll takes priority over the normal text for steps 2 and 3,
                // matching the state in which neither dimming nor blocking is drawn.
                val tip = when {
                    // 目标还在面板下方未显示时，提示向上滑动
                    (step == 2 || step == 3) && sheetScrollFree -> "向上滑动面板，找到「${if (step == 2) "外观与壁纸" else "查看网络主题"}」"
                    step == 0 -> "长按桌面空白处，进入编辑模式"
                    step == 1 -> "点击右侧工具栏的「设置」"
                    step == 2 -> "点击「外观与壁纸」，进入壁纸设置"
                    step == 3 -> "点击「查看网络主题」，挑一套喜欢的主题"
                    else -> "继续操作，完成引导"
                }
                Text(tip, color = Color.White.copy(alpha = 0.88f), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
                Spacer(Modifier.height(10.dp))
                // Clipping to a 50% rounded shape before clickable keeps the press feedback inside
                // the pill shape.
                Text(
                    "跳过引导", modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { onSkip() }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp,
                )
            }
        }
    }
}
