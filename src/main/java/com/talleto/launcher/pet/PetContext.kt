package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.talleto.launcher.canvas.ViewportState

/** 主屏喂给大脑的快照 — 只读，大脑不改它。 */
class PetContext(
    val smallForm: Boolean,
    val grabbed: Boolean,
    val transitioning: Boolean,
    val activity: Int,
    val dt: Float,
    val pose: PetPose,
    val vp: ViewportState,
    val canvasPx: IntSize,
    val packs: FramePackSet,
    // ↓ 环境感知
    val minuteOfDay: Int = 0,
    val dayOfWeek: Int = 1,
    val currentAction: String = "",     // 宠物此刻在干嘛，空=空闲
    val batteryPct: Int = 100,
    val charging: Boolean = false,
    val idleSeconds: Int = 0,
    // 可抓的屏幕对象位置
    val widgets: List<Pair<String, Rect>> = emptyList(),  // (wid, 屏幕矩形)
)
