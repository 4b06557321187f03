/*
 * Draws a dimmed full-screen overlay for the one-tap setup flow and blocks touches to the launcher
 * underneath; it shows nothing while the phase is IDLE. A centred card changes with the current
 * OneTapPhase. Most phases show a spinner and a hint. The NAMES phase instead shows two name
 * fields seeded from settings, a countdown to oneTapNamesDeadline that refreshes once per second,
 * and a confirm button. That button passes the trimmed names and WAIT_CODE to
 * actions.onSaveAiStation. Phases not matched by the when block show only the spinner.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * 一键配置遮罩：全屏黑幕拦截点击 + 中央卡片（进度环 / 阶段提示 / NAMES 阶段的称呼输入与倒计时）。
 */
@Composable
internal fun androidx.compose.foundation.layout.BoxScope.OneTapMaskStage(
    oneTapPhase: com.talleto.launcher.pet.OneTapPhase,
    settings: com.talleto.launcher.data.LauncherSettings,
    oneTapNamesDeadline: Long,
    actions: LauncherActions,
) {
    // When the phase returns to IDLE, everything below leaves composition and its remembered state
    // is dropped, so the next run starts fresh.
    if (oneTapPhase != com.talleto.launcher.pet.OneTapPhase.IDLE) {
        // Despite its name, this holds the current time, refreshed each second by the effect
        // below. Its only job is to make namesRemaining recompute.
        val startedAt = remember { mutableStateOf(System.currentTimeMillis()) }
        // This is keyed on Unit, so the ticker runs for as long as the overlay is composed and is
        // cancelled when it leaves. Each write triggers a recomposition.
        LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(1000); startedAt.value = System.currentTimeMillis() } }
        // 称呼输入框初值：设置为空时用默认称呼，阶段变化时重新取值
        val ownerTitle = remember(oneTapPhase) { mutableStateOf(settings.petAiOwnerTitle.ifBlank { "主人" }) }
        val petName    = remember(oneTapPhase) { mutableStateOf(settings.petAiPetName.ifBlank { "小雪" }) }
        // Integer division truncates to whole seconds, so a deadline 30,500 ms away reads 30. A
        // deadline already passed gives a negative value, which is clamped to 0.
        val namesRemaining = ((oneTapNamesDeadline - startedAt.value) / 1000).coerceAtLeast(0)

        // ── 黑屏遮罩：吸走所有点击/滚动，底层不可交互 ──
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.62f))
                .pointerInput(Unit) {
                    // This waits for pointer events in an endless loop and marks every change as
                    // consumed. The loop ends only when the modifier's coroutine is cancelled,
                    // which happens when the overlay leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // imePadding pushes the card up when the soft keyboard opens for a name field, which
            // keeps the NAMES inputs and the confirm button visible.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp)
                    .imePadding()
                    .background(
                        androidx.compose.ui.graphics.Color(0xD91E232B), // 半透明深色卡片
                        androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                    )
                    .border(
                        1.dp,
                        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.22f),
                        androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 22.dp, vertical = 20.dp),
            ) {
                // 进度环：NAMES 阶段不显示
                if (oneTapPhase != com.talleto.launcher.pet.OneTapPhase.NAMES) {
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = androidx.compose.ui.Modifier.size(32.dp),
                        color = androidx.compose.ui.graphics.Color(0xFFFFC24B),
                        strokeWidth = 3.dp,
                    )
                    androidx.compose.foundation.layout.Spacer(
                        androidx.compose.ui.Modifier.height(14.dp),
                    )
                }
                // The card body is chosen per phase. After confirm, WAIT_CODE is the phase passed
                // to onSaveAiStation.
                when (oneTapPhase) {
                    com.talleto.launcher.pet.OneTapPhase.WAIT_NET -> {
                        OneTapHint("正在等待网络连接…\n联网后将自动开始一键配置")
                    }
                    com.talleto.launcher.pet.OneTapPhase.SWITCHES -> {
                        OneTapHint(
                            "现在开始全自动配置桌面宠物和小智AI，预计 2~3 分钟。\n" +
                                "中间需要您进行一次小智账号的注册和登录，到时请配合完成。\n\n" +
                                "正在为您开启桌面宠物与小智语音…",
                        )
                    }
                    com.talleto.launcher.pet.OneTapPhase.NAMES -> {
                        OneTapHint("先给彼此起个称呼吧", true)
                        androidx.compose.foundation.layout.Spacer(
                            androidx.compose.ui.Modifier.height(6.dp),
                        )
                        androidx.compose.material3.Text(
                            "你希望宠物称呼您什么？您想称呼宠物什么？\n这两个称呼会随绑定教给她。",
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.72f),
                            fontSize = 12.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            lineHeight = 17.sp,
                        )
                        androidx.compose.foundation.layout.Spacer(
                            androidx.compose.ui.Modifier.height(12.dp),
                        )
                        // 入场脉冲：输入框边框高亮，引导用户填写
                        val pulse = androidx.compose.runtime.remember {
                            androidx.compose.animation.core.Animatable(1f)
                        }
                        // This is keyed on Unit, so it runs once per entry into NAMES. The first
                        // animateTo targets the starting value of 1, so it simply holds full
                        // brightness for 800 ms. The second fades to 0 over another 800 ms, so the
                        // highlight lasts about 1.6 s in total.
                        androidx.compose.runtime.LaunchedEffect(Unit) {
                            pulse.animateTo(
                                1f,
                                androidx.compose.animation.core.tween(durationMillis = 800),
                            )
                            pulse.animateTo(
                                0f,
                                androidx.compose.animation.core.tween(durationMillis = 800),
                            )
                        }
                        // Both field borders share this colour, so they pulse together. At alpha 0
                        // the border is still drawn but is fully transparent.
                        val hintBorder = androidx.compose.ui.graphics.Color(0xFFFFC24B)
                            .copy(alpha = pulse.value)
                        // Each field sits in a full-width box so the highlighted border wraps the
                        // whole row.
                        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().border(1.5.dp, hintBorder, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                            AiFieldRow(
                                "宠物称呼您（她怎么叫你）",
                                ownerTitle.value,
                                OwnerTitleSubmit(actions, ownerTitle),
                                "默认：主人",
                            )
                        }
                        androidx.compose.foundation.layout.Spacer(
                            androidx.compose.ui.Modifier.height(8.dp),
                        )
                        // This has the same wrapper and border as the owner-title field, with the
                        // pet-name state in place of ownerTitle.
                        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth().border(1.5.dp, hintBorder, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                            AiFieldRow(
                                "您称呼宠物（你怎么叫她）",
                                petName.value,
                                PetNameSubmit(actions, petName),
                                "默认：小雪",
                            )
                        }
                        androidx.compose.foundation.layout.Spacer(
                            androidx.compose.ui.Modifier.height(6.dp),
                        )
                        // The number shown is namesRemaining, refreshed by the one-second ticker.
                        // When it reaches 0 the text simply stays at 0, because this composable
                        // takes no action on timeout.
                        androidx.compose.material3.Text(
                            "不点确定的话，$namesRemaining 秒后将用默认称呼继续",
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f),
                            fontSize = 11.sp,
                        )
                        androidx.compose.foundation.layout.Spacer(
                            androidx.compose.ui.Modifier.height(4.dp),
                        )
                        // The names are trimmed, and any blank result falls back to the same
                        // defaults used to seed the fields. For example, "  阿明 " is saved as "阿明",
                        // and a field left as whitespace is saved as "主人" or "小雪". Confirm also
                        // passes WAIT_CODE as the next phase.
                        androidx.compose.material3.TextButton(onClick = {
                            val owner = ownerTitle.value.trim().ifBlank { "主人" }
                            val pet = petName.value.trim().ifBlank { "小雪" }
                            actions.onSaveAiStation(
                                owner, pet,
                                com.talleto.launcher.pet.OneTapPhase.WAIT_CODE,
                            )
                        }) {
                            androidx.compose.material3.Text("确定")
                        }
                    }
                    // This is shown once the names are confirmed. Its spinner reappears here
                    // because the phase is no longer NAMES.
                    com.talleto.launcher.pet.OneTapPhase.WAIT_CODE -> {
                        OneTapHint("称呼已记下！\n正在获取设备激活码…")
                    }
                    else -> Unit
                }
            }
        }
    }
}
