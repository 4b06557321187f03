package com.talleto.launcher.pet

import android.app.Activity
import android.content.Context
import androidx.compose.ui.geometry.Offset

/**
 * 宠物语音（按住说话、配对、心情弧）的管理者。这里只有桌面宠物层接上的部分：宿主注入的回调、
 * 前后台状态与长按宠物的手势入口；按住说话的录音、心情弧、配对与传输属于语音那一块，尚未写。
 */
class PetVoiceManager(private val context: Context, private val director: PetDirector) {
    /** 打开语音面板（由宿主注入）。 */
    var openSheet: (() -> Unit)? = null
    /** 当前 Activity（申请权限用）。 */
    var activityProvider: (() -> Activity?)? = null

    /** 桌面是否在前台。 */
    @Volatile var foreground = false
        private set

    fun onHostForeground() { foreground = true }

    fun onHostBackground() { foreground = false }

    /** 长按宠物：按住说话 / 心情弧的入口。 */
    fun onHoldStart(p: Offset) {}

    fun onHoldMove(p: Offset) {}

    fun onHoldEnd(p: Offset) {}
}
