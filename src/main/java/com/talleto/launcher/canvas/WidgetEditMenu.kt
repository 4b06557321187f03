/*
 * Draws a floating edit panel beside one widget's anchor rectangle, where the user can nudge the
 * widget, change its width and height, type new values and trigger a copy. WidgetEditMenu places
 * the panel from the container constraints and the anchor, then builds it from RepeatButton,
 * NumberField and SizeStepper rows. A press on a RepeatButton calls its session-start callback
 * once, then repeats its action every 130 ms until release. A NumberField shows the rounded value
 * and opens NumberInputDialog, which reports only digit-only input that parses. The panel keeps no
 * widget state: values arrive as parameters and changes leave through callbacks, so the caller
 * must pass back updated sizes for held buttons to keep stepping.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * 单个组件的编辑菜单。
 * 上方是方向键（中心显示"步长"与步长数字输入），
 * 下方是【宽】【高】各一行，每行"减 数字输入 加"；底部一个"复制"按钮。
 * [hideWidth] 为 true 时不显示宽调整。
 */
@Composable
fun WidgetEditMenu(
    anchor: Rect,
    widthDp: Float,
    heightDp: Float,
    stepDp: Float,
    onSetStep: (Float) -> Unit,
    /** 在方向键开始一段连续按住前调用一次。 */
    onNudgeSessionStart: () -> Unit,
    /** 单次位移（像素）。 */
    onNudge: (dx: Float, dy: Float) -> Unit,
    /** 在尺寸开始调整前调用一次。 */
    onSizeSessionStart: () -> Unit,
    onSetWidth: (Float) -> Unit,
    onSetHeight: (Float) -> Unit,
    hideWidth: Boolean = false,
    /** 右侧插入区宽度（像素），菜单不会放进该区域。 */
    rightInsetPx: Float = 0f,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The nudge step is floored at 1 dp before it is converted to pixels, so every arrow tick
    // moves the widget by at least that much; for example stepDp 0.5 at density 2 gives 2 px. The
    // size steppers below get the unfloored stepDp.
    val stepPx = with(density) { stepDp.coerceAtLeast(1f).dp.toPx() }
    val gapPx = with(density) { 28.dp.toPx() }
    // menuH and menuW must match the 276.dp and 176.dp given to the panel Box below; otherwise the
    // clamping in placement works with the wrong size.
    val menuH = with(density) { 276.dp.toPx() }
    val menuW = with(density) { 176.dp.toPx() }

    // fillMaxSize makes the constraints equal to the whole available area in pixels, and placement
    // clamps against that area.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val totalW = constraints.maxWidth.toFloat()
        val totalH = constraints.maxHeight.toFloat()
        // 横向夹到可用宽度内（扣除右侧插入区）；上方放不下时放到锚点下方。
        val placement = remember<Density.() -> IntOffset>(anchor, gapPx, menuH, totalH, menuW, totalW, rightInsetPx) {
            {
                // coerceAtLeast(0f) keeps the range valid when the panel is wider than the free
                // width, because coerceIn throws if max is below min. Example: totalW 1080,
                // rightInsetPx 120, menuW 440 give maxX 520, so an anchor centred at 900 gives
                // 680, which is clamped to 520.
                val maxX = (totalW - rightInsetPx - menuW).coerceAtLeast(0f)
                val x = (anchor.center.x - menuW / 2f).coerceIn(0f, maxX)
                // This puts the panel's bottom edge gapPx above the anchor. It is used only when
                // that position is not negative, and it needs no lower clamp because it always
                // lies above anchor.top.
                val above = anchor.top - gapPx - menuH
                // Example: anchor.top 300, gap 56, menuH 552 give -308, so the panel goes below
                // the anchor at anchor.bottom + 56, clamped so its bottom stays inside totalH.
                val y = if (above >= 0f) {
                    above
                } else {
                    (anchor.bottom + gapPx).coerceIn(0f, (totalH - menuH).coerceAtLeast(0f))
                }
                IntOffset(x.roundToInt(), y.roundToInt())
            }
        }

        // The offset takes a lambda that runs in the placement phase with Density as receiver, so
        // a change in anchor moves the panel without rebuilding its content.
        Box(
            modifier = Modifier
                .offset(placement)
                .width(176.dp)
                .height(276.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xD91E232B))
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                .padding(horizontal = 10.dp, vertical = 9.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 方向键：按住四个方向会连续位移；中心是步长标签与步长输入。
                Box(modifier = Modifier.width(112.dp).height(124.dp)) {
                    // All four arrows pass onNudgeSessionStart as onPress, so each separate hold
                    // opens one session. Up and left use negative pixels because screen y grows
                    // downward.
                    RepeatButton(
                        onPress = onNudgeSessionStart,
                        onRepeat = { onNudge(0f, -stepPx) },
                        modifier = Modifier.align(Alignment.TopCenter),
                    ) {
                        ArrowIcon(Icons.Default.KeyboardArrowUp)
                    }
                    RepeatButton(
                        onPress = onNudgeSessionStart,
                        onRepeat = { onNudge(-stepPx, 0f) },
                        modifier = Modifier.align(Alignment.CenterStart),
                    ) {
                        ArrowIcon(Icons.Default.KeyboardArrowLeft)
                    }
                    RepeatButton(
                        onPress = onNudgeSessionStart,
                        onRepeat = { onNudge(stepPx, 0f) },
                        modifier = Modifier.align(Alignment.CenterEnd),
                    ) {
                        ArrowIcon(Icons.Default.KeyboardArrowRight)
                    }
                    RepeatButton(
                        onPress = onNudgeSessionStart,
                        onRepeat = { onNudge(0f, stepPx) },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    ) {
                        ArrowIcon(Icons.Default.KeyboardArrowDown)
                    }

                    // The 33 dp top padding puts the label just under the 34 dp up button and
                    // above the centred step field.
                    Text(
                        text = "步长",
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 33.dp),
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 11.sp,
                    )
                    // The committed step goes to onSetStep as typed. The dialog accepts only
                    // digits, so 0 can arrive, and it affects nudging only through the 1 dp floor
                    // above.
                    NumberField(
                        valueDp = stepDp,
                        onCommit = { if (it != stepDp) onSetStep(it) },
                        modifier = Modifier
                            .align(Alignment.Center)
                            .width(42.dp)
                            .height(26.dp),
                    )
                }

                Spacer(Modifier.height(8.dp))

                Box(
                    modifier = Modifier
                        .width(132.dp)
                        .height(1.dp)
                        .background(Color.White.copy(alpha = 0.12f)),
                )

                Spacer(Modifier.height(8.dp))

                Column(
                    modifier = Modifier.width(160.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 宽在上、高在下；hideWidth 时不显示宽。
                    if (!hideWidth) {
                        // Width and height share onSizeSessionStart, so the caller cannot tell
                        // them apart from the session call alone and learns which one changed from
                        // onSetWidth or onSetHeight.
                        SizeStepper(
                            label = "宽",
                            valueDp = widthDp,
                            stepDp = stepDp,
                            onSessionStart = onSizeSessionStart,
                            onSet = onSetWidth,
                        )
                    }
                    SizeStepper(
                        label = "高",
                        valueDp = heightDp,
                        stepDp = stepDp,
                        onSessionStart = onSizeSessionStart,
                        onSet = onSetHeight,
                    )
                }

                Spacer(Modifier.height(8.dp))

                // The whole rounded row is the click target for onCopy, not just the glyph and the
                // label.
                Row(
                    modifier = Modifier
                        .width(160.dp)
                        .height(34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color.White.copy(alpha = 0.10f))
                        .clickable(onClick = onCopy),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CopyGlyph()
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = "复制",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/** 尺寸调整一行：[标签] [－][  数值  ][＋]。＋/－ 连按有长压连发。 */
@Composable
private fun SizeStepper(
    label: String,
    valueDp: Float,
    stepDp: Float,
    onSessionStart: () -> Unit,
    onSet: (Float) -> Unit,
) {
    // Each row is a label, a minus repeater, an editable value and a plus repeater. Every change
    // is reported as an absolute value, not as a delta.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.width(22.dp),
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // Each tick sends valueDp - stepDp using the value from the latest composition. A held
        // button moves on only if the caller recomposes with the new value; otherwise it keeps
        // sending the same number. No lower bound is applied here, so value 10 with step 16 sends
        // -6.
        RepeatButton(onPress = onSessionStart, onRepeat = { onSet(valueDp - stepDp) }) {
            Text("－", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(3.dp))
        NumberField(
            valueDp = valueDp,
            onCommit = { if (it != valueDp) {
                // A typed value calls onSessionStart before onSet, just as a button press does, so
                // every change path opens a session first.
                onSessionStart()
                onSet(it)
            } },
            modifier = Modifier
                .width(60.dp)
                .height(32.dp),
        )
        Spacer(Modifier.width(3.dp))
        RepeatButton(onPress = onSessionStart, onRepeat = { onSet(valueDp + stepDp) }) {
            Text("＋", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * 数值显示；点击后弹出键盘输入对话框修改。
 * 仅当数值变化时回调。
 */
@Composable
private fun NumberField(
    valueDp: Float,
    onCommit: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shown text lives in state that the effect below refreshes. Because the effect is keyed
    // on the rounded value, a change such as 12.2 to 12.4 does not restart it, and the rounded
    // text would not change anyway.
    val text = remember { mutableStateOf(valueDp.roundToInt().toString()) }
    val showDialog = remember { mutableStateOf(false) }

    LaunchedEffect(valueDp.roundToInt()) { text.value = valueDp.roundToInt().toString() }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .clickable { showDialog.value = true },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text.value,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }

    // The dialog is composed only while the flag is true. Its remembered input therefore starts
    // again from the current value each time it opens.
    if (showDialog.value) {
        NumberInputDialog(
            title = "输入数值（dp）",
            initialValue = valueDp,
            onConfirm = { f ->
                showDialog.value = false
                if (f != valueDp) onCommit(f)
            },
            onDismiss = { showDialog.value = false },
        )
    }
}

/** 弹出键盘输入数值的对话框（步长/宽/高共用）。 */
@Composable
private fun NumberInputDialog(title: String, initialValue: Float, onConfirm: (Float) -> Unit, onDismiss: () -> Unit) {
    // The input is set once each time the dialog enters composition, and it is rounded to a whole
    // number to match what NumberField shows.
    val input = remember { mutableStateOf(initialValue.roundToInt().toString()) }

    // The Done key and the confirm button share this path. If parsing fails, onConfirm is not
    // called and the dialog stays open.
    fun tryConfirm() { input.value.toFloatOrNull()?.let(onConfirm) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = {
            BasicTextField(
                value = input.value,
                onValueChange = { v -> input.value = v.filter { it.isDigit() } },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { tryConfirm() }),
                singleLine = true,
                cursorBrush = SolidColor(Color(0xFF4D9FFF)),
            )
        },
        confirmButton = { TextButton(onClick = { tryConfirm() }) { Text("确定", fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Color(0xFF22272F),
        titleContentColor = Color.White,
        textContentColor = Color.White,
    )
}

/**
 * The BoxScope receiver limits this to RepeatButton content. The icon has no content description,
 * so the button carries no spoken label.
 */
@Composable
private fun BoxScope.ArrowIcon(icon: ImageVector) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(21.dp),
        tint = Color.White,
    )
}

/**
 * Two 10 dp squares overlap inside a 15 dp box. The front one is filled with an opaque colour, so
 * it hides the part of the back outline it covers.
 */
@Composable
private fun CopyGlyph() {
    Box(modifier = Modifier.size(15.dp)) {
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(10.dp)
                .border(1.5.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(2.5.dp)),
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(10.dp)
                .clip(RoundedCornerShape(2.5.dp))
                .background(Color(0xFF1E232B))
                .border(1.5.dp, Color.White, RoundedCornerShape(2.5.dp)),
        )
    }
}

/**
 * 按住连续触发的按钮：按下时先调用 onPress 并立刻触发一次 onRepeat，
 * 按住后每 130ms 重复一次，松手停止。
 */
@Composable
private fun RepeatButton(onPress: () -> Unit, onRepeat: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // pressed drives both the repeat effect and the darker background while held.
    val pressed = remember { mutableStateOf(false) }
    // rememberUpdatedState lets the running loop call the newest onRepeat, with its latest
    // captured values, without restarting the effect mid-hold.
    val latestOnRepeat = rememberUpdatedState(onRepeat)

    // The effect restarts whenever pressed changes. When pressed becomes true it calls onPress,
    // fires once at once, then repeats every 130 ms. When pressed becomes false the effect is
    // cancelled at its delay. A 400 ms hold gives calls at 0, 130, 260 and 390 ms, four in all.
    // onPress is read as captured when the effect started.
    LaunchedEffect(pressed.value) {
        if (pressed.value) {
            onPress()
            latestOnRepeat.value()
            while (true) {
                delay(130L)
                latestOnRepeat.value()
            }
        }
    }

    Box(
        modifier = modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (pressed.value) Color.White.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.10f))
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts the handler, which is fine because it only
                // writes pressed. requireUnconsumed = false registers the press even if another
                // handler took the down event. Both release and cancellation return here, so
                // pressed always clears when the gesture ends.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    pressed.value = true
                    waitForUpOrCancellation()
                    pressed.value = false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
