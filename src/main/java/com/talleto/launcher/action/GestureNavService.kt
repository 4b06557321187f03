/*
 * Runs a started service that mounts three touch-only strips (left edge, right edge and bottom) on
 * the accessibility service's overlay and turns swipes on them into global back, home or recents
 * actions. attach and detach own the bars list: attach does nothing when bars exist and mounts all
 * three or none, and detach removes whatever was mounted. The companion's instance lets other code
 * start, query and re-attach without binding. START_STICKY asks the system to recreate the service
 * after it is killed, and onCreate then attaches again.
 */
package com.talleto.launcher.action

import android.accessibilityservice.AccessibilityService
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * 全局全面屏手势：左右边缘内滑 = 返回，底部上滑 = 回桌面，上滑按住 = 最近任务。
 *
 * 三条透明手势条经 [LauncherAccessibilityService.addOverlayView] 挂在无障碍浮层上（任何界面都在最上层），
 * 识别出的手势交给 [LauncherAccessibilityService.performGlobal] 执行。
 * 无障碍未绑定时服务照常存活，等 [onA11yReconnected] 再挂手势条。
 */
class GestureNavService : Service() {

    /**
     * Non-empty only when all three bars are mounted, since a partial attach is rolled back;
     * isRunning reads this.
     */
    private val bars = mutableListOf<View>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // instance is set before attach so that later start calls take the re-attach path.
        instance = this
        attach()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns at once when onCreate already attached. It retries when that first attempt
        // failed because the overlay was not yet available.
        attach()
        return START_STICKY
    }

    override fun onDestroy() {
        detach()
        // Cleared after detach, so isRunning is false from here on.
        instance = null
        super.onDestroy()
    }

    /** 无障碍重新绑定：旧浮层的窗口令牌已失效，拆掉重挂。 */
    fun onA11yReconnected() {
        detach()
        attach()
    }

    /** 挂上三条手势条；已挂好直接返回 true。任一条挂不上就全部拆掉，返回 false。 */
    internal fun attach(): Boolean {
        // This guard keeps repeated start calls from stacking duplicate bars.
        if (bars.isNotEmpty()) return true
        if (!LauncherAccessibilityService.isOverlayCapable()) return false
        val density = resources.displayMetrics.density
        // For example, at density 2.75 the strip is 16 × 2.75 = 44 px thick.
        val edge = (EDGE_DP * density).toInt()
        val specs = listOf(
            Edge.LEFT to bar(edge, WindowManager.LayoutParams.MATCH_PARENT, Gravity.START or Gravity.TOP),
            Edge.RIGHT to bar(edge, WindowManager.LayoutParams.MATCH_PARENT, Gravity.END or Gravity.TOP),
            Edge.BOTTOM to bar(WindowManager.LayoutParams.MATCH_PARENT, edge, Gravity.BOTTOM),
        )
        for ((side, params) in specs) {
            val view = View(this)
            // The swipe threshold scales the same way: 48 × 2.75 = 132 px.
            view.setOnTouchListener(EdgeSwipe(side, SWIPE_DP * density))
            if (!LauncherAccessibilityService.addOverlayView(view, params)) {
                // Rolls back bars already added so the list never holds a partial set.
                detach()
                return false
            }
            bars += view
        }
        return true
    }

    private fun detach() {
        bars.forEach { LauncherAccessibilityService.removeOverlayView(it) }
        bars.clear()
    }

    /**
     * NOT_FOCUSABLE leaves key input with the app underneath; a TRANSLUCENT format on a view that
     * draws nothing keeps the strip invisible.
     */
    private fun bar(width: Int, height: Int, gravity: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply { this.gravity = gravity }

    private enum class Edge { LEFT, RIGHT, BOTTOM }

    /** 一条手势条上的滑动：松手时按位移方向与是否停顿决定执行哪个全局动作。 */
    private class EdgeSwipe(private val edge: Edge, private val threshold: Float) : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        private var lastMoveAt = 0L

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY
                    lastX = downX; lastY = downY
                    lastMoveAt = e.eventTime
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only real movement restarts the hold clock; a still finger keeps it running.
                    if (Math.abs(e.rawX - lastX) + Math.abs(e.rawY - lastY) > threshold / 8f) {
                        lastX = e.rawX; lastY = e.rawY
                        lastMoveAt = e.eventTime
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val dx = e.rawX - downX
                    val dy = e.rawY - downY
                    val action = when (edge) {
                        // The left strip needs a rightward swipe longer than the threshold; the
                        // right strip needs a leftward one.
                        Edge.LEFT -> if (dx > threshold) AccessibilityService.GLOBAL_ACTION_BACK else null
                        Edge.RIGHT -> if (-dx > threshold) AccessibilityService.GLOBAL_ACTION_BACK else null
                        Edge.BOTTOM -> when {
                            -dy <= threshold -> null
                            // An upward swipe past the threshold is recents if the finger stayed
                            // still for at least HOLD_MS before lifting. For example, a last real
                            // move at 1000 ms and lift at 1350 ms gives 350 ≥ 300, so recents;
                            // otherwise it is home.
                            e.eventTime - lastMoveAt >= HOLD_MS -> AccessibilityService.GLOBAL_ACTION_RECENTS
                            else -> AccessibilityService.GLOBAL_ACTION_HOME
                        }
                    }
                    if (action != null) LauncherAccessibilityService.performGlobal(action)
                }
            }
            // Every event is consumed, including ones not handled here, so touches inside the
            // strips never reach the app below.
            return true
        }
    }

    companion object {
        private const val EDGE_DP = 16f
        private const val SWIPE_DP = 48f
        private const val HOLD_MS = 300L

        /**
         * Volatile so that reads on other threads see the latest instance.
         */
        @Volatile
        var instance: GestureNavService? = null
            private set

        /** 手势条已挂在屏幕上。 */
        val isRunning: Boolean get() = instance?.bars?.isNotEmpty() == true

        /** 拉起服务；服务已在时只补挂手势条。返回是否已拉起 / 已挂好。 */
        fun start(context: Context): Boolean {
            // If the service already exists, only attach runs, and its result is returned.
            instance?.let { return it.attach() }
            return runCatching {
                // startService returns null when the service cannot be found; a thrown error, such
                // as a refused background start, also yields false.
                context.startService(Intent(context, GestureNavService::class.java)) != null
            }.getOrDefault(false)
        }

        fun ensureRunning(context: Context) {
            // A service that is alive but has no bars also counts as not running, so this reaches
            // start, which then re-attaches.
            if (!isRunning) start(context)
        }

        /** 关掉手势导航：停服务，手势条随 onDestroy 拆掉。 */
        fun stop(context: Context) {
            // The bars come down in onDestroy, which calls detach.
            runCatching { context.stopService(Intent(context, GestureNavService::class.java)) }
        }
    }
}
