/*
 * Draws a full-screen overlay whenever the controller's moodArc state is non-null: contact tiles
 * and mood circles fly out from the anchor point to precomputed pixel centers, and a line follows
 * the finger. A spring animation keyed on the anchor produces the open progress. That progress
 * moves every item along a straight line from the anchor and fades its alpha from 0.35 up to 1.
 * Selected and recipient items are scaled up and outlined in orange. When there are contacts, a
 * guide dot pulses twice, from the anchor to the middle contact and then on to a mood item, while
 * a caption above the anchor follows the pulse stage.
 */
package com.talleto.launcher.canvas

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.pet.PetController
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.pet.avatarColor
import com.talleto.launcher.pet.contactArcCenters
import com.talleto.launcher.pet.moodArcItemCenters
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * 心情轮盘浮层
 * 围绕 anchor 展开联系人头像与表情，按 arc 状态高亮选中项
 */
@Composable
fun PetMoodArcOverlay(controller: PetController) {
    // Reading the state value here makes the overlay recompose whenever the arc changes; a null
    // arc draws nothing.
    val arc = controller.moodArc.value ?: return
    val density = LocalDensity.current.density
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.toFloat()
    val screenWidthPx = screenWidthDp * density
    // Only the anchor is a key, so the cached mood centers are recomputed when the anchor moves
    // but not when screen width or density alone changes.
    val itemCentersPx = remember(arc.anchor) { moodArcItemCenters(arc.anchor, screenWidthPx, density) }
    // The result is looked up by contact dev further down, both for the recipient line and for
    // each tile.
    val contactCentersPx = remember(arc.anchor, arc.contacts) {
        contactArcCenters(arc.contacts, arc.anchor, screenWidthPx, density)
    }
    // A fresh Animatable starting at 0 for each anchor makes every new opening start fully
    // collapsed at the anchor.
    val openAnim = remember(arc.anchor) { Animatable(0f) }
    LaunchedEffect(arc.anchor) {
        // A damping ratio below 1 lets the spring overshoot 1 briefly, so items pass their targets
        // slightly before settling.
        openAnim.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 900f))
    }
    // Reading the value during composition recomposes the overlay on every animation frame.
    val openT = openAnim.value
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 连线（只在有 finger 时画）—每帧末端跟 finger 重算：
        // · 有 recipient：粗线「起点 → 收件人」+ 细线「收件人 → finger」
        // · 没收件人：单根细线 起点 → finger
        val fingerPt = arc.finger
        // This is null when there is no recipient or when the recipient's dev has no computed
        // center.
        val recipientPx = arc.recipient?.let { contactCentersPx[it] }
        if (fingerPt != null) {
            Canvas(Modifier.fillMaxSize()) {
                if (recipientPx != null) {
                    // With a recipient, a thick, mostly opaque line fixes the anchor-to-recipient
                    // leg, and a thinner line keeps following the finger.
                    drawLine(color = Color(0xE6FF9E6D), start = arc.anchor, end = recipientPx,
                             strokeWidth = 5.dp.toPx(), cap = StrokeCap.Round)
                    drawLine(color = Color(0x99FF9E6D), start = recipientPx, end = fingerPt,
                             strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                } else {
                    // With no recipient, only a faint 2dp white line joins the anchor to the
                    // finger.
                    drawLine(color = Color(0x66FFFFFF), start = arc.anchor, end = fingerPt,
                             strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                }
            }
        }
        // 联系人圆圈：展开动画插值到固定圆心 + 选中/收件人高亮
        val avatarHalfPx = density * 32f // 64dp/2
        val moodHalfPx = density * 31f // 62dp/2
        arc.contacts.forEach { contact ->
            val ep = contactCentersPx[contact.dev] ?: return@forEach
            // This is linear interpolation: for an anchor x of 500, a target x of 300 and openT of
            // 0.5, animX is 400.
            val animX = arc.anchor.x + (ep.x - arc.anchor.x) * openT
            val animY = arc.anchor.y + (ep.y - arc.anchor.y) * openT
            val isSelected = arc.selContact == contact.dev
            val isRecipient = arc.recipient == contact.dev
            // Decoding is remembered per dev and avatar path, so the file is read once rather than
            // on every animation frame.
            val bmp = if (contact.avatar.isNotEmpty()) {
                remember(contact.dev, contact.avatar) {
                    // A throw is caught, and a failed decode yields null as well; either way the
                    // tile falls back to a colored name tile.
                    runCatching { BitmapFactory.decodeFile(contact.avatar) }.getOrNull()
                }
            } else null
            // Selection wins over recipient: a selected contact gets a 3dp border, a recipient
            // that is not selected gets 2dp.
            val borderColor = when {
                isSelected -> BorderStroke(3.dp, Color(0xFFFF9E6D))
                isRecipient -> BorderStroke(2.dp, Color(0xFFFF9E6D))   // 已判为收件人 → 预选描边
                else -> BorderStroke(2.dp, Color.White)
            }
            // Subtracting the half size puts the 64dp tile's center on the animated point; the
            // offset lambda is read at placement time.
            Box(Modifier.offset { IntOffset(
                (animX - avatarHalfPx).roundToInt(),
                (animY - avatarHalfPx).roundToInt(),
            ) }.graphicsLayer { alpha = 0.35f + 0.65f * openT }) {
                // The 1.15 scale applies only when drawing, so the layout size and the centering
                // math stay at 64dp.
                Surface(
                    modifier = Modifier.size(64.dp).scale(if (isSelected || isRecipient) 1.15f else 1f),
                    shape = RoundedCornerShape(14.dp),
                    color = if (bmp != null) Color.White else Color(avatarColor(contact.dev)),
                    tonalElevation = 0.dp, shadowElevation = 6.dp,
                    border = borderColor,
                ) {
                    if (bmp != null) {
                        Box {
                            // The photo is cropped to fill the tile, and the name is laid over a
                            // dark strip along the bottom edge.
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = contact.name,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                                contentScale = ContentScale.Crop)
                            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                                .background(Color(0xCC5A4632)),
                                contentAlignment = Alignment.Center) {
                                Text(contact.name, color = Color.White, fontSize = 8.sp, maxLines = 1,
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
                            }
                        }
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            // Names longer than four characters show their first four characters
                            // plus an ellipsis, so six characters become four and "…".
                            val label = if (contact.name.length > 4) contact.name.take(4) + "…" else contact.name
                            // The font size follows the full name's length, not the label's; an
                            // empty name or one of five or more characters gets 9sp.
                            val size = when (contact.name.length) {
                                1 -> 24.sp; 2 -> 13.sp; 3 -> 10.sp; else -> 9.sp
                            }
                            Text(label, color = Color.White, fontSize = size, fontWeight = FontWeight.Bold,
                                maxLines = 1)
                        }
                    }
                }
            }
        }
        // Ids for which moodOf returns null are skipped, so they leave no circle.
        itemCentersPx.forEach { (id, ePx) ->
            val mood = PetVoiceManager.moodOf(id) ?: return@forEach
            val animX = arc.anchor.x + (ePx.x - arc.anchor.x) * openT
            val animY = arc.anchor.y + (ePx.y - arc.anchor.y) * openT
            val isSelected = arc.selected == id
            Box(Modifier.offset { IntOffset(
                (animX - moodHalfPx).roundToInt(),
                (animY - moodHalfPx).roundToInt(),
            ) }.graphicsLayer { alpha = 0.35f + 0.65f * openT }) {
                // The selected mood fills orange and its label turns white; the others stay white
                // with a brown label.
                Surface(
                    modifier = Modifier.size(62.dp).scale(if (isSelected) 1.18f else 1f),
                    shape = CircleShape,
                    color = if (isSelected) Color(0xFFFF9E6D) else Color.White,
                    tonalElevation = 0.dp, shadowElevation = 6.dp,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(mood.emoji, fontSize = 21.sp)
                        Text(mood.label, fontSize = 9.sp, fontWeight = FontWeight.Medium,
                            color = if (isSelected) Color.White else Color(0xFF6B5D4F))
                    }
                }
            }
        }

        // 新手引导·二段脉冲：
        //   ① 起点 → 中间那位联系人的头像
        //   ② 头像 → 表情
        // 播 2 轮后白点收起，提示文字回到默认引导文案
        if (arc.contacts.isNotEmpty()) {
            // Taking index size/2 picks the middle contact for an odd count (index 2 of 5) and the
            // upper middle for an even count (index 2 of 4).
            val firstContactEp = contactCentersPx[arc.contacts[arc.contacts.size / 2].dev]
            // The tietie item is preferred; otherwise any center is used, and with no items the
            // guide never runs.
            val calmMoodEp = itemCentersPx["tietie"] ?: itemCentersPx.values.firstOrNull()
            // 每个 anchor 一份 Animatable 和阶段状态；协程随 anchor 或 guide 变化重启
            val pulseT = remember(arc.anchor) { Animatable(0f) }
            var pulseStep by remember(arc.anchor) { mutableStateOf(0) } // 0=idle 1=第一跳 2=第二跳
            // If guide turns off mid-run, the coroutine is cancelled and pulseStep may stay
            // nonzero, but the check below also requires arc.guide, so the dot disappears.
            LaunchedEffect(arc.anchor, arc.guide) {
                if (!arc.guide) return@LaunchedEffect
                if (firstContactEp == null || calmMoodEp == null) return@LaunchedEffect
                // Each round takes 650 + 250 + 650 + 250 ms, which is 1800 ms, so the guide lasts
                // about 3.6 seconds.
                repeat(2) {
                    pulseStep = 1
                    // Snapping back to 0 restarts each hop at its own start point, because the
                    // same Animatable serves both hops.
                    pulseT.snapTo(0f); pulseT.animateTo(1f, tween(650))
                    delay(250)
                    pulseStep = 2
                    pulseT.snapTo(0f); pulseT.animateTo(1f, tween(650))
                    delay(250)
                }
                // Step 0 hides the dot and switches the caption back to the default guide text.
                pulseStep = 0 // 引导结束，收起白点
            }
            // 本 composable 重组时用的动画值（当前插值位置）→ 点 X/Y 只对当前这一跳生效
            if (arc.guide && firstContactEp != null && calmMoodEp != null && pulseStep != 0) {
                val p = pulseT.value
                // Step 1 runs from the anchor to the contact and step 2 from the contact to the
                // mood item; p = 0.5 puts the dot at the midpoint of the current hop.
                val dotPx = if (pulseStep == 1) {
                    Offset(arc.anchor.x + (firstContactEp.x - arc.anchor.x) * p,
                           arc.anchor.y + (firstContactEp.y - arc.anchor.y) * p)
                } else {
                    Offset(firstContactEp.x + (calmMoodEp.x - firstContactEp.x) * p,
                           firstContactEp.y + (calmMoodEp.y - firstContactEp.y) * p)
                }
                // The 9dp shift centers the 18dp dot on its computed point.
                Box(Modifier.offset { IntOffset(
                    (dotPx.x - density * 9f).roundToInt(),
                    (dotPx.y - density * 9f).roundToInt(),
                ) }.size(18.dp)) {
                    Surface(
                        modifier = Modifier,
                        shape = CircleShape,
                        color = Color.White,
                        tonalElevation = 0.dp, shadowElevation = 8.dp,
                        border = BorderStroke(3.dp, Color(0xFFFF9E6D))
                    ) {}
                }
            }
            // 提示文字随引导阶段切换
            val tutText = if (arc.guide) when (pulseStep) {
                // These captions appear only while a pulse hop is playing; outside guide mode the
                // plain hint always shows.
                1 -> "① 滑到头像 = 选收件人"
                2 -> "② 再上滑到表情 = 送TA"
                else -> "跟着白点走一遍就会啦"
            } else "滑到头像发给TA · 上滑选表情"
            // 定位：起点上方 138dp
            val tutY = arc.anchor.y - density * 138f
            Box(Modifier.offset { IntOffset(0, tutY.roundToInt()) }.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xB35A4632),
                    tonalElevation = 0.dp, shadowElevation = 0.dp,
                ) {
                    Text(tutText, color = Color.White, fontSize = 10.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                }
            }
        }
    }
}
