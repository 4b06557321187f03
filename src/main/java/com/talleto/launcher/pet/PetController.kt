/*
 * Holds the pet's shared screen state as Compose mutable state, so readers recompose whenever a
 * value is replaced. It also holds replaceable callback slots for tap, double tap, pinch, grab and
 * hold gestures. Every internal slot starts as a no-op or a lookup that returns null, so invoking
 * one before it is assigned has no effect.
 */
package com.talleto.launcher.pet

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** 宠物的"门把手"：坐标同步 + 指令分发（点击/双击/捏合/托举）。 */
class PetController {
    /**
     * Starts as Rect.Zero until a rect is assigned.
     */
    val hitRect = mutableStateOf(Rect.Zero)
    /** 点位 → 身体区域，null = 没点中 */
    internal var hitTest: (Offset) -> PetBodyRegion? = { null }
    /**
     * Maps a widget id to an offset; an empty map means no widget is nudged.
     */
    val widgetNudge = mutableStateOf<Map<String, Offset>>(emptyMap())
    /**
     * Null means no widget is being carried.
     */
    val carriedWidgetId = mutableStateOf<String?>(null)
    val bearFly = mutableStateOf<BearFlySpec?>(null)
    val envelopeFly = mutableStateOf<EnvelopeFlySpec?>(null)
    val shoeFly = mutableStateOf<ShoeFlySpec?>(null)
    val moodArc = mutableStateOf<MoodArcUi?>(null)
    // 指令回调
    internal var onTap: (Offset) -> Unit = { }
    internal var onDoubleTap: () -> Unit = { }
    internal var onFormPinch: (Boolean) -> Unit = { }        // true=长大(捏开) / false=变小(捏合)
    /**
     * Unlike the internal slots these two are nullable, so callers must check for null before
     * invoking them.
     */
    var onOpenVoiceSheet: (() -> Unit)? = null
    var onReturnToDesktop: (() -> Unit)? = null      // 回桌面
    internal var onGrab: () -> Unit = { }                     // 开始托举
    internal var onDragBy: (Float, Float) -> Unit = { _, _ -> }  // 托举位移
    internal var onDrop: () -> Unit = { }                     // 放手
    internal var onHoldStart: (Offset) -> Unit = { }          // 长按开始拾起对象
    internal var onHoldMove: (Offset) -> Unit = { }          // 跟手移动对象
    internal var onHoldEnd: (Offset) -> Unit = { }           // 放手放下对象
    /**
     * By default returns an empty list, the same default as PetContext.widgets.
     */
    internal var widgetRects: () -> List<Pair<String, Rect>> = { emptyList() }
    internal var appIconLookup: (String) -> Pair<String, String>? = { null }
    internal var appIconRect: (String) -> Rect? = { null }
}
