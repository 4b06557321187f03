/*
 * A frame layout whose touch dispatch is switched by gateOpen, which is checked on every event.
 */
package com.talleto.launcher.widget

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * 桌面小组件的宿主容器。gateOpen 为 false 时不向子 View 分发任何触摸事件。
 */
internal class WidgetGateLayout(context: Context) : FrameLayout(context) {
    var gateOpen = true
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 关着 → 整个不收手势，原样下穿。
        if (!gateOpen) return false
        // While the gate is open, ordinary FrameLayout dispatch applies.
        return super.dispatchTouchEvent(ev)
    }
}
