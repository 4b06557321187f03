/*
 * A ListView subclass whose only change is intercepting every touch, so its own touch listener
 * receives every gesture.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.MotionEvent
import android.widget.ListView

/**
 * 通讯录的 ListView。始终拦截事件（onInterceptTouchEvent 恒 true）——内部子按钮不抢事件，整套手势由
 * ListView 这一层的触摸监听消费。
 */
internal class ContactsListView(ctx: Context) : ListView(ctx) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true
}
