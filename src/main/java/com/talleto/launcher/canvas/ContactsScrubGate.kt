/*
 * Holds one volatile Boolean, so a write on any thread is visible to readers.
 */
package com.talleto.launcher.canvas

/**
 * 滚轴「刻度抽屉」展开期间的共享标志；通讯录触摸层据此不识别 tap。
 */
class ContactsScrubGate {
    @Volatile
    var scrubbing: Boolean = false
}
