package com.talleto.launcher.pet

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.webkit.WebView
import java.net.URI

private const val TAG = "PetDebug"

/**
 * Unparseable URLs count as no match.
 */
private fun isXiaozhiHost(url: String): Boolean = runCatching {
    val host = URI(url).host
    host != null && host.endsWith("xiaozhi.me")
}.getOrDefault(false)

private fun isXiaozhiLoginPage(url: String): Boolean = runCatching {
    val path = URI(url).path ?: ""
    path.contains("login", ignoreCase = true) || path.contains("register", ignoreCase = true)
}.getOrDefault(false)

/**
 * Unknown phases fall back to the generic message.
 */
private fun phaseText(phase: String): String = when (phase) {
    "config" -> "正在打开智能体配置面板…\n预计还剩约 60 秒"
    "submit" -> "正在填入激活码并绑定设备…\n预计还剩约 80 秒"
    "addDevice" -> "正在添加设备…\n预计还剩约 90 秒"
    "r1" -> "正在初始化角色选择…\n预计还剩约 50 秒"
    "r2" -> "正在为您选择「内测·vivi」角色…\n预计还剩约 25 秒"
    "ext" -> "正在获取 MCP 接入点…\n预计还剩约 40 秒"
    "mcp" -> "接入点已拿到，正在收尾…\n预计还剩约 20 秒"
    "save" -> "正在保存配置…\n预计还剩约 10 秒"
    "start" -> "正在选择设备版本…\n预计还剩约 70 秒"
    else -> "正在自动配置，请勿操作手机…"
}

// cssX/cssY 是 CSS 像素坐标
// cssVw 是 CSS viewport 宽度，用来换算像素比例
private fun injectTap(webView: WebView, cssX: Float, cssY: Float, cssVw: Int) {
    if (cssVw <= 0 || webView.width <= 0) return
    // Maps CSS pixels to view pixels; a 1080 px wide WebView with a 360 CSS viewport gives scale
    // 3, so CSS (100, 50) becomes (300, 150).
    val scale = webView.width.toFloat() / cssVw
    val x = cssX * scale
    val y = cssY * scale
    // Points outside the view are dropped silently, with no event sent.
    if (x < 0f || y < 0f || x > webView.width || y > webView.height) return
    val t = SystemClock.uptimeMillis()
    val dn = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
    dn.source = InputDevice.SOURCE_TOUCHSCREEN
    webView.dispatchTouchEvent(dn)
    dn.recycle()
    // UP is built now but sent 80 ms later with the same down time, so the view sees one press
    // held about 80 ms rather than two separate events.
    val up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0)
    up.source = InputDevice.SOURCE_TOUCHSCREEN
    Handler(Looper.getMainLooper()).postDelayed({
        webView.dispatchTouchEvent(up)
        up.recycle()
    }, 80)
}

private fun injectSwipe(webView: WebView, cssX1: Float, cssY1: Float, cssX2: Float, cssY2: Float, cssVw: Int) {
    if (cssVw <= 0 || webView.width <= 0) return
    val scale = webView.width.toFloat() / cssVw
    val x1 = cssX1 * scale
    val y1 = cssY1 * scale
    val x2 = cssX2 * scale
    val y2 = cssY2 * scale
    // Only the start point is bounds-checked; the end point may lie outside the view.
    if (x1 < 0f || y1 < 0f || x1 > webView.width || y1 > webView.height) return
    val handler = Handler(Looper.getMainLooper())
    val t0 = SystemClock.uptimeMillis()
    val steps = 12
    val dn = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x1, y1, 0)
    dn.source = InputDevice.SOURCE_TOUCHSCREEN
    webView.dispatchTouchEvent(dn)
    dn.recycle()
    for (i in 1..steps) {
        val frac = i.toFloat() / steps
        val px = x1 + (x2 - x1) * frac
        val py = y1 + (y2 - y1) * frac
        // Twelve moves spread over 320 ms, about 26 ms apart, ending exactly at the target.
        val delay = (320 * frac).toLong()
        handler.postDelayed({
            val mv = MotionEvent.obtain(t0, t0 + delay, MotionEvent.ACTION_MOVE, px, py, 0)
            mv.source = InputDevice.SOURCE_TOUCHSCREEN
            webView.dispatchTouchEvent(mv)
            mv.recycle()
        }, delay)
    }
    // UP comes 20 ms after the last move, at the end point.
    handler.postDelayed({
        val up = MotionEvent.obtain(t0, t0 + 320 + 20, MotionEvent.ACTION_UP, x2, y2, 0)
        up.source = InputDevice.SOURCE_TOUCHSCREEN
        webView.dispatchTouchEvent(up)
        up.recycle()
    }, 320 + 20)
}
