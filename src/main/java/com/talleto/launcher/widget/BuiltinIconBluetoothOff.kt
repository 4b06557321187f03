package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.PathParser

// 蓝牙（关闭）
internal object BuiltinIconBluetoothOff : (DrawScope, Color) -> Unit {
    /**
     * The path string is parsed again on every call.
     */
    override fun invoke(d: DrawScope, color: Color) {
        // 蓝牙图标路径（0..24 坐标）
        val path = PathParser()
            .parsePathString(
                "M17.71,7.71L12,2h-1v7.59L6.41,5 5,6.41 10.59,12 5,17.59 6.41,19 11,14.41V22h1l5.71,-5.71 -4.3,-4.29 4.3,-4.29zM13,5.83l1.88,1.88L13,9.59V5.83zM14.88,16.29L13,18.17v-3.76l1.88,1.88z"
            )
            .toPath()
        // This is drawn before the shared slash so the slash lands on top, matching
        // BuiltinIconWifiOff.
        d.drawPath(path = path, color = color)
        // 关闭：与 WiFi 一致的斜杠
        d.drawOffSlash(color)
    }
}
