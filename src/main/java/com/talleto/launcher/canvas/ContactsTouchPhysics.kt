/*
 * Turns raw touch events on the list into finger-following scrolls, inertial flings and taps. DOWN
 * stops any running fling and records whether one was running. MOVE scrolls once the drag passes a
 * threshold. UP passes the tracked velocity to startFling after a drag, or hands an unmoved press
 * to dispatchTap. The fling is a Runnable reposted every animation frame, and it shares isFlinging
 * and lastFlingY with stopFling.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.OverScroller

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * 通讯录列表的触摸处理，三块合成：
 *  - 跟手拖动：越过 touchSlop 后逐帧 scrollListBy；
 *  - 惯性：抬手速度不低于系统最小 fling 速度时用 OverScroller 惯性滚动，滚到顶/底即停；惯性中按下立刻停住；
 *  - 点按分发：行上挂 [ActionHolder] 时只响应其电话/短信/收藏按钮，否则点整行。
 * 整套动作由 ListView 一层接收（setOnTouchListener 返回 true 消费）。
 */
internal class ContactsTouchPhysics(
    private val lv: ListView,
    ctx: Context,
    private val scrubGate: ContactsScrubGate,   // 刻度抽屉展开期间抑制 tap（read 其 scrubbing 标志）
) : View.OnTouchListener {
    private val scroller = OverScroller(ctx)
    /**
     * The slop and both fling speeds come from ViewConfiguration, already scaled to the screen in
     * pixels.
     */
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
    private val maxFling = ViewConfiguration.get(ctx).scaledMaximumFlingVelocity.toFloat()
    private val minFling = ViewConfiguration.get(ctx).scaledMinimumFlingVelocity.toFloat()  // 低于此速度不起惯性

    /**
     * The tracker is obtained on DOWN and released on UP or CANCEL. MOVE ignores events while it
     * is null.
     */
    private var tracker: VelocityTracker? = null
    /**
     * Only the first pointer of the gesture is followed.
     */
    private var activeId = MotionEvent.INVALID_POINTER_ID
    private var lastY = 0f
    private var dragCarry = 0f        // 开始滚动之前累积的拖动量
    private var scrollStarted = false // 本次按下是否已滚（true=已滑动过，抬手不再判点击）
    private var wasFlinging = false   // 按下时惯性刚被接管（点按即停）：这次抬手不算点击
    private var isFlinging = false
    /**
     * The scroller starts each fling at y 0, so every frame scrolls by the change since the
     * previous frame.
     */
    private var lastFlingY = 0
    private val flingFrame = object : Runnable {
        override fun run() {
            if (!isFlinging) return
            if (!scroller.computeScrollOffset()) {   // 快甩走完 → 结束
                stopFling(); return
            }
            val y = scroller.currY
            // An upward flick gives negative velocity, so currY falls and dy is positive, matching
            // the drag sign. For example, lastFlingY 0 and currY -40 scroll the list by 40.
            val dy = lastFlingY - y
            lastFlingY = y
            // 只滚 ListView 自己的列表；到顶/底即停。
            if (dy != 0) {
                lv.scrollListBy(dy)
                // canScrollList(1) turns false at the bottom and canScrollList(-1) at the top. The
                // fling ends at either edge because the scroller itself is unbounded.
                if ((dy > 0 && !lv.canScrollList(1)) || (dy < 0 && !lv.canScrollList(-1))) {
                    stopFling(); return
                }
            }
            lv.postOnAnimation(this)
        }
    }

    /**
     * This is called on DOWN, by the fling frame when it finishes, and by jumpToLetter. The flag
     * stops a frame that still runs, and removeCallbacks drops a queued one.
     */
    fun stopFling() {
        isFlinging = false
        scroller.forceFinished(true)
        lv.removeCallbacks(flingFrame)
    }

    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Any tracker left from a gesture that never reached UP or CANCEL is released
                // first.
                tracker?.recycle()
                tracker = VelocityTracker.obtain().also { it.addMovement(ev) }
                activeId = ev.getPointerId(0)
                lastY = ev.y
                dragCarry = 0f
                scrollStarted = false
                // This must be read before stopFling, which clears isFlinging.
                wasFlinging = isFlinging
                stopFling()   // 按下即接管惯性、停住
            }
            MotionEvent.ACTION_MOVE -> {
                val vt = tracker ?: return true
                vt.addMovement(ev)
                val idx = ev.findPointerIndex(activeId)
                // The index is negative when the followed pointer is absent from this event, and
                // the move is then dropped.
                if (idx < 0) return true
                val y = ev.getY(idx)
                val dy = lastY - y   // 手指上滑 → dy>0 → list 内容向上
                lastY = y
                if (!scrollStarted) {
                    // The whole carry is scrolled once it passes the threshold. For example, slop
                    // 8 and moves of 3, 4 and 5 sum to 12, which is scrolled at once.
                    dragCarry += dy
                    // 惯性中按下（点按停住）：不再等 touchSlop，一动即滚。
                    val threshold = if (wasFlinging) 0f else touchSlop
                    if (abs(dragCarry) > threshold) {
                        scrollStarted = true
                        lv.scrollListBy(dragCarry.roundToInt())
                    }
                } else {
                    lv.scrollListBy(dy.roundToInt())
                }
            }
            MotionEvent.ACTION_UP -> {
                val vt = tracker
                vt?.addMovement(ev)
                if (scrollStarted && vt != null) {
                    // 滑动：按抬手速度起惯性（OverScroller fling；逐帧只动 ListView）
                    vt.computeCurrentVelocity(1000, maxFling)
                    startFling(vt.yVelocity)
                } else if (!wasFlinging && !scrubGate.scrubbing) {
                    // 真点按（打开刻度抽屉时不识别 tap）
                    dispatchTap(ev)
                }
                recycleTracker()
            }
            MotionEvent.ACTION_CANCEL -> recycleTracker()
        }
        return true   // 消费全部事件
    }

    /**
     * 手松后起惯性：OverScroller fling；逐帧 scrollListBy（只滚 ListView 自己）；滚到顶/底即停。
     */
    private fun startFling(velocityY: Float) {   // OverScroller.fling 范围 ±maxFling：先夹回范围
        val vy = velocityY.coerceIn(-maxFling, maxFling)
        if (abs(vy) < minFling) return   // 低于系统最小 fling 速度不起惯性
        // Only Y moves, and the Y bounds span the full Int range.
        scroller.fling(0, 0, 0, vy.roundToInt(), 0, 0, Int.MIN_VALUE, Int.MAX_VALUE)
        lastFlingY = 0
        isFlinging = true
        lv.postOnAnimation(flingFrame)
    }

    /**
     * 真点按分发：行上挂有 [ActionHolder] 时，命中落在其电话/短信/收藏按钮之上 = 该按钮 performClick，
     * 落在按钮之外则不响应；行上没有 holder = 整行 performClick。
     */
    private fun dispatchTap(ev: MotionEvent) {
        // The adapter position minus the first visible position gives the child index. For
        // example, position 12 with 9 first visible is child 3.
        val pos = lv.pointToPosition(ev.x.roundToInt(), ev.y.roundToInt())
        if (pos == AdapterView.INVALID_POSITION) return
        val first = lv.firstVisiblePosition
        val child = lv.getChildAt(pos - first) ?: return
        val h = child.tag as? ActionHolder
        if (h != null) {
            // Button bounds are relative to inner. For example, x 300, child.left 0 and inner.left
            // 20 give ix 280.
            val ix = (ev.x - child.left - h.inner.left).roundToInt()   // 转到 inner 坐标系
            val iy = (ev.y - child.top - h.inner.top).roundToInt()
            for (b in arrayOf<ImageView>(h.btnCall, h.btnSms, h.btnFav)) {
                // Right and bottom edges are excluded, so a point on a shared edge matches one
                // button at most.
                if (ix >= b.left && ix < b.right && iy >= b.top && iy < b.bottom) { b.performClick(); return }
            }
            // A tap on a holder row that misses all three buttons does nothing.
            return
        }
        child.performClick()   // 无 holder 时普通点击
    }

    private fun recycleTracker() {
        tracker?.recycle()
        tracker = null
        activeId = MotionEvent.INVALID_POINTER_ID
    }
}
