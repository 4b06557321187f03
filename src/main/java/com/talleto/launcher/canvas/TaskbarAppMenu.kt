/*
 * Shows a popup menu for one running taskbar app over a full-screen dimmed scrim, and calls
 * onClose when the scrim is tapped or Back is pressed. The card is centred horizontally on the
 * anchor rect and clamped to the screen edges. It sits below the anchor unless its measured height
 * would overflow the bottom, in which case it moves above. One Animatable drives both the scrim
 * darkening and the card's fade and scale-in. Inside the card are the app label, a close-task row
 * whose subtitle depends on the API level, and a row that calls onForceStop.
 */
package com.talleto.launcher.canvas

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.widget.RunningApp
import kotlin.math.roundToInt

/**
 * 任务栏应用菜单：全屏暗色遮罩，点遮罩或按返回键关闭。
 */
@Composable
fun TaskbarAppMenuOverlay(
    app: RunningApp,
    anchor: Rect,
    onClose: () -> Unit,
    onCloseTask: () -> Unit,
    onForceStop: () -> Unit
) {
    val density = LocalDensity.current
    // Entrance progress runs from 0 to 1, and the scrim, alpha and scale are all derived from it;
    // it is never animated back out before closing.
    val pop = remember { Animatable(0f) }
    // With a Unit key, the animation runs once when the overlay enters composition and does not
    // restart on recomposition.
    LaunchedEffect(Unit) {
        pop.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
    }

    // Back closes the menu without calling either action callback.
    BackHandler(onBack = onClose)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawRect(Color.Black.copy(alpha = 0.45f * pop.value)) }
            .pointerInput(Unit) {
                // Any tap on the scrim closes the menu; taps on the card are consumed by the
                // card's own tap detector first.
                detectTapGestures { onClose() }
            },
        contentAlignment = Alignment.TopStart
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val screenW = with(density) { maxWidth.toPx() }
            val screenH = with(density) { maxHeight.toPx() }
            val cardWidth = 272.dp

            // 卡片最终高度，用它来判断「放不放得下卡片」以决定上翻 / 下翻
            var cardHeightPx by remember { mutableStateOf(0f) }

            // The offset is a lambda so that cardHeightPx is read at placement time, after
            // onSizeChanged reports the real height. Horizontal example at density 1: screenW 400,
            // card 272, pad 16, anchor centre 380 gives 380 − 136 = 244, clamped to 400 − 272 − 16
            // = 112. The coerceAtLeast keeps the range from becoming empty on narrow screens,
            // because coerceIn would throw when min > max; in that case x pins to pad.
            val menuOffset: Density.() -> IntOffset = {
                val pad = 16.dp.toPx()
                val gap = 14.dp.toPx()
                val cardW = cardWidth.toPx()
                val x = (anchor.center.x - cardW / 2f)
                    .coerceIn(pad, (screenW - cardW - pad).coerceAtLeast(pad))
                val belowY = anchor.bottom + gap
                val y = if (cardHeightPx > 0f && belowY + cardHeightPx > screenH - pad) {
                    // 下方放不下 → 翻到锚点上方
                    (anchor.top - cardHeightPx - gap).coerceAtLeast(pad)
                } else {
                    // Before the first measure, cardHeightPx is 0, so the card is placed below the
                    // anchor. Example: screenH 800, anchor bottom 700, gap 14 gives belowY 714;
                    // with height 200, 914 > 784, so y becomes anchor.top − 214.
                    belowY
                }
                IntOffset(x.roundToInt(), y.roundToInt())
            }

            Column(
                modifier = Modifier
                    .width(cardWidth)
                    .offset(menuOffset)
                    .graphicsLayer {
                        // Opacity rises from 0.4 to 1 as pop goes from 0 to 1; the clamp guards
                        // against values outside 0 to 1.
                        alpha = (0.4f + 0.6f * pop.value).coerceIn(0f, 1f)
                        // Scale grows from 0.92 to 1 around the layer's centre, which is the
                        // default transform origin.
                        val s = 0.92f + 0.08f * pop.value
                        scaleX = s
                        scaleY = s
                    }
                    .shadow(18.dp, RoundedCornerShape(20.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xF7FCFDFF))
                    .border(0.5.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
                    .onSizeChanged { cardHeightPx = it.height.toFloat() }
                    // 卡片内点击不冒泡到外层（避免误关闭）
                    .pointerInput(Unit) { detectTapGestures { } },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = app.label,
                    color = Color(0xFF17191C),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 13.dp)
                )
                MenuDivider()
                // Only the subtitle text differs by API level; onCloseTask is called the same way
                // on every version.
                val sub = if (Build.VERSION.SDK_INT >= 34) {
                    "从任务栏移除该应用，重新打开后恢复显示（Android 14 起系统禁止应用结束后台进程）"
                } else {
                    "从任务栏移除该应用并清理它的后台进程；重新打开应用后恢复显示"
                }
                MenuActionRow(text = "关闭任务", subtitle = sub, onClick = onCloseTask)
                MenuDivider()
                // Unlike the row above, this row only passes onForceStop through, and the menu
                // itself does not call onClose here.
                MenuHintRow(
                    title = "彻底关闭（系统）",
                    subtitle = "打开系统「应用信息」页，点「结束运行」由系统真正停止该应用",
                    onClick = onForceStop
                )
            }
        }
    }
}
