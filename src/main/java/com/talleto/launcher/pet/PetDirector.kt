/*
 * Turns brain directives into pose changes, actions, walks and speech bubbles for the pet. The
 * host calls tick every frame. It eases pose values and ages the bubble, builds a PetContext, and
 * lets the brain and actor advance. It then steps any form change, pushes the current goal
 * forward, asks the brain for the next directive, and finally reapplies screen anchors. Gestures
 * and host start or stop build a fresh context, let the brain decide, and pass the result to run.
 * runSeq serves as a token: each new directive, grab, takeover or profile swap bumps it, so late
 * callbacks from a replaced directive are ignored.
 */
package com.talleto.launcher.pet

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.IntSize
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.canvas.screenToWorld
import java.util.Calendar
import kotlin.math.sin

/**
 * 导演：把大脑的指令变成宠物的动作、走位与气泡。每帧 [tick] 推进动画、目标、形态切换和锚点；
 * 手势（点击 / 双击 / 捏合 / 拎起 / 拖动 / 放手）与解锁先交大脑决策，再由这里执行。
 */
class PetDirector(val pose: PetPose, set: FramePackSet?, val brain: PetBrain) {
    /** 当前形象的帧包（换形象时经 [onProfileSwapped] 替换）。 */
    var packs: FramePackSet? = set
        private set
    /**
     * Built from the initial set and swapped together with packs in onProfileSwapped.
     */
    val actor = SegmentPlayer(set)
    /**
     * Falls back to a default profile while no frame pack set is loaded.
     */
    val profile: PetProfile get() = packs?.profile ?: DEFAULT_PROFILE

    /** 小形态（在桌面图标间玩）；大形态站在屏幕底边。 */
    var smallForm by mutableStateOf(false)
    /** 当前气泡文字，空 = 无气泡。 */
    var bubble by mutableStateOf("")
        private set
    /**
     * Seconds the current bubble still shows; tick clears bubble when this reaches zero.
     */
    private var bubbleLeft = 0f
    /** 正被宠物拎着走的 widget。 */
    var liftCarryId by mutableStateOf<String?>(null)
        private set
    /** 打开应用的进度：0 = 没在开；1 = 走过去 / 准备；2 = 点开中。 */
    var openPhase = 0

    /** 位置变了、待宿主存进设置（大形态 bigX / 小形态 wx,wy）。 */
    var pendingSaveBig = false
    var pendingSaveSmall = false
    /**
     * Copied into every PetContext built by context.
     */
    var batteryPct = 100
    var charging = false
    /** 大形态被拎起时脚下悬空的像素；推类动作离 widget 的额外距离。 */
    var grabLiftPx = 0f
    var pushStandoffPx = 0f

    /**
     * Optional; widget nudges and the bear-flight spec go through it and are skipped when it is
     * null.
     */
    var controller: PetController? = null
    var chat: ChatController? = null
    /**
     * Always called inside runCatching here, so a throwing provider reads as no widgets.
     */
    var widgetRects: () -> List<Pair<String, Rect>> = WidgetRects
    /** 桌面上某应用的图标：名字 → (widget id, 包名)。 */
    var appIconLookup: (String) -> Pair<String, String>? = { null }
    /**
     * Fallback for widgetRect when an id is not among widgetRects.
     */
    var appIconRect: (String) -> Rect? = AppIconRect
    var launchApp: (String) -> Unit = LaunchApp
    /** 已安装应用：名字 → 包名。 */
    var appListLookup: (String) -> String? = { null }

    /** 形态切换进行中：这期间不接点击。 */
    val busy: Boolean get() = form.inProgress

    /**
     * Owns the grow and shrink animation; while it runs, nextFromBrain and plain actions are held
     * off.
     */
    private val form = FormTransition()
    /** 边缘 / 顶部表演时钉住的屏幕锚点。 */
    private var frozenScreen: Offset? = null
    /**
     * The directive being executed, or null while idle and counting down gapLeft.
     */
    private var current: PetDirective? = null
    /**
     * Generation counter; a callback holding an older value is stale.
     */
    private var runSeq = 0
    /**
     * 0 while walking to a widget or icon and 1 after arrival, so the arrival step runs only once.
     */
    private var goalPhase = 0
    /**
     * Seconds since the directive started, checked against GOAL_TIMEOUT.
     */
    private var goalTime = 0f
    /**
     * Pause after a directive before the brain is asked again.
     */
    private var gapLeft = 0f
    /**
     * Extra plays after the first; e.g. times 3 gives 2 repeats, and times 0 or 1 gives none.
     */
    private var repeatLeft = 0
    /**
     * Accumulates time for the once-per-second re-poll of held directives.
     */
    private var heldPoll = 0f
    /**
     * Context from the last tick with packs; used by paths that have no context of their own, and
     * null before that.
     */
    private var lastCtx: PetContext? = null
    /**
     * Starts at construction, so idleSeconds counts from creation until the first gesture.
     */
    private var lastInteractAt = SystemClock.elapsedRealtime()
    /**
     * Remembered so onHostStopped and onDragBy can rebuild a context.
     */
    private var lastActivity = 1
    private var lastVp = ViewportState()
    private var lastCanvas = IntSize.Zero
    /**
     * Start point and start time of the bear flight; bearStartMs 0 means no flight is on screen.
     */
    private var bearFrom = Offset.Zero
    private var bearStartMs = 0L

    // ───────────────────────── 帧推进 ─────────────────────────

    fun tick(dt: Float, activity: Int, editMode: Boolean, vp: ViewportState, canvasPx: IntSize) {
        lastActivity = activity; lastVp = vp; lastCanvas = canvasPx
        // A zero-size canvas skips the whole frame, including anchors, although lastVp and
        // lastCanvas are still stored.
        if (canvasPx.width <= 0 || canvasPx.height <= 0) return
        val now = SystemClock.elapsedRealtime()
        // Fades in at 2.5 per second, reaching full opacity in 0.4 s.
        pose.alpha = (pose.alpha + dt * 2.5f).coerceAtMost(1f)
        pose.hairPhase += dt
        // Breathing follows a sine of the hair clock at 2.4 rad/s, a period of about 2.6 s.
        pose.breathe = sin(pose.hairPhase * 2.4f)
        pose.lean = damp(pose.lean, 0f, 6f, dt)
        // zzz rises only while sleep is actively playing, not while it is a resting pose.
        pose.zzz = damp(pose.zzz, if (actor.action == "sleep" && !actor.resting) 1f else 0f, 2f, dt)
        if (bubbleLeft > 0f) {
            bubbleLeft -= dt
            if (bubbleLeft <= 0f) bubble = ""
        }
        // Null when no frame packs are loaded; then only anchors are applied.
        val c = context(dt, activity, vp, canvasPx)
        if (c != null) {
            lastCtx = c
            brain.tick(c)
            actor.tickHold(dt)
            actor.advance(now)
            if (form.inProgress) {
                val wasSmall = smallForm
                // step returns true on the frame the change finishes; wasSmall is read first, so
                // formDone can tell whether the form flipped.
                if (form.step(pose, dt, vp, canvasPx.width.toFloat(), canvasPx.height.toFloat(), actor.walking)) {
                    formDone(wasSmall)
                }
            }
            // While grabbed or in edit mode, goals and new directives pause, but the actor keeps
            // animating.
            if (!pose.grabbed && !editMode) {
                stepGoal(c, dt)
                nextFromBrain(c, dt)
            }
            stepBear(now)
            if (actor.resting && !pose.grabbed) restIdle()
        }
        applyAnchors(pose, frozenScreen, smallForm, vp, canvasPx, profile, grabLiftPx)
    }

    /**
     * Snapshots form, grab state, the local minute of day (hour*60+minute, e.g. 14:30 → 870),
     * weekday, battery, and idle seconds since lastInteractAt. A resting actor reports an empty
     * currentAction.
     */
    private fun context(dt: Float, activity: Int, vp: ViewportState, canvasPx: IntSize): PetContext? {
        val set = packs ?: return null
        val cal = Calendar.getInstance()
        return PetContext(
            smallForm, pose.grabbed, form.inProgress, activity, dt, pose, vp, canvasPx, set,
            minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK),
            currentAction = if (actor.resting) "" else actor.action,
            batteryPct = batteryPct, charging = charging,
            idleSeconds = ((SystemClock.elapsedRealtime() - lastInteractAt) / 1000L).toInt(),
            widgets = runCatching { widgetRects() }.getOrDefault(emptyList()),
        )
    }

    /** 空闲时向大脑要下一条指令；长时间保持的动作（睡觉等）每秒再问一次，换了动作才接。 */
    private fun nextFromBrain(c: PetContext, dt: Float) {
        // No new directive while a form change runs.
        if (form.inProgress) return
        val cur = current
        if (cur == null) {
            // The gap counts down before the brain is asked again.
            if (gapLeft > 0f) { gapLeft -= dt; return }
            brain.nextDirective(c)?.let { run(it, c) }
        } else if (cur.bubbleDuration >= HELD_SECONDS) {
            heldPoll += dt
            if (heldPoll < 1f) return
            heldPoll = 0f
            // A reply with the same action and goal is dropped, so the held action is not
            // restarted every second.
            brain.nextDirective(c)?.takeIf { it.action != cur.action || it.goal != cur.goal }?.let { run(it, c) }
        }
    }

    /** 没在演就回到待机动作。 */
    fun restIdle() {
        // A missing or empty idle action leaves the actor as it is.
        val idle = packs?.idleAction ?: return
        if (idle.isNotEmpty()) actor.rest(idle)
    }

    // ───────────────────────── 指令执行 ─────────────────────────

    /** 执行一条指令；新指令顶替当前的（被顶替的不回调大脑）。只带台词的指令只出气泡。 */
    private fun run(d: PetDirective, c: PetContext) {
        // The text comes from bubble, then chat, then say, and it shows even when the rest of the
        // directive is ignored.
        val line = d.bubble ?: d.chat ?: d.say
        if (!line.isNullOrBlank()) sayBubble(line, d.bubbleDuration)
        // A directive with neither an action nor a goal only shows its line.
        if (d.action.isEmpty() && (d.goal == null || d.goal == PetGoal.None)) return
        // A form change under way is not cut short by a plain action; only its line shows.
        if (form.inProgress && (d.goal == null || d.goal == PetGoal.None)) return
        // Clears the replaced directive's show anchor, carried widget and nudges before the new
        // one starts.
        endShow()
        liftCarryId = null
        controller?.widgetNudge?.value = emptyMap()
        // Bumped before anything can call back, so callbacks from the old directive become stale.
        val token = ++runSeq
        current = d
        goalPhase = 0
        goalTime = 0f
        heldPoll = 0f
        repeatLeft = (d.times - 1).coerceAtLeast(0)
        Log.i("PetDebug", "指令: ${d.action.ifEmpty { "-" }} 目标=${d.goal?.javaClass?.simpleName ?: "无"}")
        // Walking goals need small form and finish at once in big form. ComeOut only shrinks from
        // big form and GoHome only grows from small form; otherwise they also finish immediately.
        when (val g = d.goal) {
            null, PetGoal.None -> play(d, token)
            is PetGoal.Point, is PetGoal.WidgetTarget -> if (smallForm) startWalk(d) else done(token)
            is PetGoal.OpenApp -> startOpenApp(g, d, c)
            PetGoal.ComeOut -> if (!smallForm && !form.inProgress) { form.startShrink(); restIdle() } else done(token)
            PetGoal.GoHome -> if (smallForm && !form.inProgress) {
                val w = c.canvasPx.width.toFloat(); val h = c.canvasPx.height.toFloat()
                // Home is the big-form spot at bigX along the bottom edge, 6 px up, converted to
                // world coordinates with the current viewport.
                val home = screenToWorld(c.vp, Offset(pose.bigX * w, h - 6f), Offset(w / 2f, h / 2f))
                form.startGrow(home, Offset(pose.wx, pose.wy))
                startWalk(d)
            } else done(token)
            PetGoal.WakeUp -> {
                // A sleeping pet plays its way out; anything else just stops.
                if (!actor.resting && actor.action == "sleep") actor.finishToOut() else actor.cancel()
                if (d.action.isNotEmpty()) play(d, token) else done(token)
            }
            // Edge and top shows run only in big form.
            PetGoal.TopSwing, is PetGoal.EdgeSide -> if (!smallForm) startShow(g, d, token, c) else done(token)
            is PetGoal.PickStar -> if (packs?.has("pick") == true) PickStarStart(this, c, d).invoke() else done(token)
        }
    }

    /** 演指令的动作；没有这个动作包或被更高优先级拒绝时当作做完。 */
    private fun play(d: PetDirective, token: Int, holdMin: Float = 0f) {
        val a = d.action
        // A missing action pack ends the directive at once, so the gap and the brain callback
        // still happen.
        if (a.isEmpty() || packs?.has(a) != true) { done(token); return }
        // Holds at least holdMin seconds; e.g. a show with bubbleDuration 2 holds for 5.
        actor.start(a, maxOf(d.bubbleDuration, holdMin), priority = d.priority, onDone = { actionDone(token) })
        // If the start did not take, because the actor is resting or playing a different action,
        // the directive finishes right away.
        if (actor.resting || actor.action != a) done(token)
    }

    /**
     * Replays the same action while repeats remain and the token is current; each replay carries
     * the same token.
     */
    private fun actionDone(token: Int) {
        val d = current
        if (token == runSeq && d != null && repeatLeft > 0) {
            repeatLeft--
            actor.start(d.action, priority = d.priority, onDone = { actionDone(token) })
            return
        }
        done(token)
    }

    /** 指令做完：清状态、定下一条的间隔、开心收场，再告诉大脑。过期的回调忽略。 */
    private fun done(token: Int) {
        // A late callback from a replaced directive does nothing.
        if (token != runSeq) return
        val d = current ?: return
        current = null
        endShow()
        liftCarryId = null
        controller?.widgetNudge?.value = emptyMap()
        // The next directive waits d.gap seconds, or 1.2 s by default.
        gapLeft = d.gap ?: DEFAULT_GAP
        // mood 1 adds a happy action only if the actor is resting at this point.
        if (d.mood == 1 && packs?.has("happy") == true && actor.resting) actor.start("happy")
        lastCtx?.let { brain.onDirectiveDone(it, d) }
    }

    /** 摘星星演完（[PickStarDone] 调）。 */
    fun pickDone(ctx: PetContext, d: PetDirective) {
        // Identity check: only the very directive that started the pick can finish it. Unlike
        // done, this clears no show anchor or widget state.
        if (current !== d) return
        current = null
        gapLeft = d.gap ?: DEFAULT_GAP
        brain.onDirectiveDone(ctx, d)
    }

    /** 顶替当前指令（来自对话 / 小智）：立即执行。 */
    fun runNow(d: PetDirective, activity: Int, vp: ViewportState, canvasPx: IntSize, dt: Float) {
        // Nothing runs while packs are missing.
        val c = context(dt, activity, vp, canvasPx) ?: return
        run(d, c)
    }

    /** 小智开口接管：放下手里的表演，原地待机。 */
    fun speechTakeover(activity: Int, vp: ViewportState, canvasPx: IntSize) {
        lastActivity = activity; lastVp = vp; lastCanvas = canvasPx
        // Bumps the token and drops current without calling done, so the brain gets no
        // onDirectiveDone for the interrupted directive.
        runSeq++
        current = null
        endShow()
        // A grabbed pet keeps its grab action.
        if (!pose.grabbed) { actor.cancel(); restIdle() }
    }

    // ───────────────────────── 目标推进 ─────────────────────────

    private fun startWalk(d: PetDirective) {
        // Prefers walk_side; otherwise the directive's own action serves as the walk, and when
        // neither exists no walk action starts.
        val walk = if (packs?.has("walk_side") == true) "walk_side" else d.action
        if (walk.isNotEmpty() && packs?.has(walk) == true) {
            actor.start(walk, walking = true, priority = d.priority)
        }
    }

    private fun stopWalk() {
        // Cancels only walks; a non-walking action is left running.
        if (actor.walking) { actor.cancel(); restIdle() }
    }

    private fun stepGoal(c: PetContext, dt: Float) {
        val d = current ?: return
        val token = runSeq
        goalTime += dt
        // Nothing waits forever: a goal still running after its time limit just ends.
        if (goalTime > GOAL_TIMEOUT && d.bubbleDuration < HELD_SECONDS) {
            stopWalk(); done(token); return
        }
        when (val g = d.goal) {
            is PetGoal.Point -> if (stepWalk(pose, g.wx, g.wy, g.speed, dt)) {
                stopWalk(); pendingSaveSmall = true; done(token)
            }
            is PetGoal.WidgetTarget -> stepWidget(g, d, c, dt, token)
            is PetGoal.OpenApp -> stepOpenApp(g, d, c, dt, token)
            else -> {}
        }
    }

    /**
     * Checks widget rects first, then falls back to appIconRect for the same id.
     */
    private fun widgetRect(id: String): Rect? =
        runCatching { widgetRects() }.getOrDefault(emptyList()).firstOrNull { it.first == id }?.second ?: appIconRect(id)

    /** 去 widget 旁：走到落脚点，朝向它，再演这种玩法对应的动作。 */
    private fun stepWidget(g: PetGoal.WidgetTarget, d: PetDirective, c: PetContext, dt: Float, token: Int) {
        // After arrival this step does nothing; the action's onDone ends the directive.
        if (goalPhase != 0) return
        val rect = widgetRect(g.widgetId)
        val spot = rect?.let { widgetSpot(it, g.act, c.vp, c.canvasPx, profile, pose.imgAspect, pushStandoffPx) }
        // A vanished widget, or no spot found near it, ends the directive.
        if (spot == null) { stopWalk(); done(token); return }
        if (!stepWalk(pose, spot.world.x, spot.world.y, WALK_SPEED, dt)) return
        goalPhase = 1
        pose.facing = spot.dir
        actor.cancel()
        pendingSaveSmall = true
        val act = widgetActAction(g.act)
        when (g.act) {
            WidgetAct.LIFT -> liftCarryId = g.widgetId
            // Push and throw shift the widget by -dir × 18 px horizontally; e.g. dir 1 gives −18
            // px.
            WidgetAct.PUSH, WidgetAct.THROW ->
                controller?.widgetNudge?.value = mapOf(g.widgetId to Offset(-spot.dir * 18f, 0f))
            else -> {}
        }
        if (act == null) { done(token); return }
        // Holds at least 3 s.
        actor.start(act, maxOf(d.bubbleDuration, 3f), priority = d.priority, onDone = { done(token) })
        // A resting actor right after start means the action did not take.
        if (actor.resting) done(token)
    }

    /**
     * The first action the pack has wins, then happy, and null when none exist; e.g. THROW without
     * shoe_smash falls back to push_walk.
     */
    private fun widgetActAction(act: WidgetAct): String? {
        val wants = when (act) {
            WidgetAct.SIT_BY -> listOf("sit_play", "hug_bear")
            WidgetAct.PUSH -> listOf("push_walk")
            WidgetAct.THROW -> listOf("shoe_smash", "push_walk")
            WidgetAct.LIFT -> listOf("lift_icon", "lift_walk")
            WidgetAct.SIT_ON -> listOf("sit_kick")
            WidgetAct.NAP -> listOf("lean_nap")
            WidgetAct.BEAR_THROW -> listOf("hug_bear")
            WidgetAct.SHOE_SMASH -> listOf("shoe_smash")
        }
        return (wants + listOf("happy")).firstOrNull { packs?.has(it) == true }
    }

    // ───────────────────────── 边缘 / 顶部表演 ─────────────────────────

    private fun startShow(g: PetGoal, d: PetDirective, token: Int, c: PetContext) {
        val w = c.canvasPx.width.toFloat(); val h = c.canvasPx.height.toFloat()
        when (g) {
            // Top shows pin at bigX on the top edge, left and right at 40% of the height, and any
            // other side at bigX on the bottom; the pet stays pinned until endShow.
            PetGoal.TopSwing -> { pose.anchor = PetAnchor.TOP; frozenScreen = Offset(pose.bigX * w, 0f) }
            is PetGoal.EdgeSide -> when (g.side) {
                -1 -> { pose.anchor = PetAnchor.LEFT; frozenScreen = Offset(0f, h * 0.4f) }
                1 -> { pose.anchor = PetAnchor.RIGHT; frozenScreen = Offset(w, h * 0.4f) }
                else -> { pose.anchor = PetAnchor.BOTTOM; frozenScreen = Offset(pose.bigX * w, h) }
            }
            else -> {}
        }
        // Shows hold at least 5 s.
        play(d, token, SHOW_SECONDS)
    }

    /** 收起边缘表演：回到站在底边。 */
    private fun endShow() {
        // Nothing to reset when already anchored at the feet with nothing pinned.
        if (frozenScreen == null && pose.anchor == PetAnchor.FEET) return
        frozenScreen = null
        pose.anchor = PetAnchor.FEET
    }

    // ───────────────────────── 形态切换 ─────────────────────────

    private fun formDone(wasSmall: Boolean) {
        // The new form comes from sizeT below 0.5, not from which change was requested.
        smallForm = pose.sizeT < 0.5f
        if (smallForm) pendingSaveSmall = true else pendingSaveBig = true
        Log.i("PetDebug", "形态切换完成: ${if (smallForm) "小" else "大"}")
        val d = current
        // Only a ComeOut or GoHome directive whose form actually flipped is finished here; any
        // other directive continues.
        if (d != null && (d.goal == PetGoal.ComeOut || d.goal == PetGoal.GoHome) && wasSmall != smallForm) {
            stopWalk(); done(runSeq)
        }
    }

    // ───────────────────────── 打开应用 ─────────────────────────

    /** 按名字打开应用：桌面上有它的图标就过去点开，否则直接从已安装应用里打开。找不到返回 false。 */
    fun openAppByName(name: String): Boolean {
        // Blank names return false. Walking to a desktop icon needs an icon match, a cached
        // context, and a rect that resolves; otherwise the app is launched from the installed-app
        // lookup with a bubble.
        val n = name.trim()
        if (n.isEmpty()) return false
        val icon = appIconLookup(n)
        val c = lastCtx
        if (icon != null && c != null && widgetRect(icon.first) != null) {
            // An empty-action directive with priority 2, which run routes to startOpenApp.
            run(PetDirective("", PetGoal.OpenApp(icon.first, icon.second), priority = 2), c)
            return true
        }
        val pkg = appListLookup(n) ?: return false
        Log.i("PetDebug", "打开应用: $n → $pkg")
        sayBubble(OPEN_APP_PICK_LINES.random())
        launchApp(pkg)
        return true
    }

    private fun startOpenApp(g: PetGoal.OpenApp, d: PetDirective, c: PetContext) {
        openPhase = 1
        if (smallForm) {
            sayBubble(OPEN_APP_PICK_LINES.random())
            startWalk(d)
        } else {
            // Big form throws the bear at the icon from where she stands.
            sayBubble(OPEN_APP_BEAR_LINES.random())
            openPhase = 2
            // The bear starts 0.6 of the current height above the feet, or at the origin when
            // feetScreen is unspecified.
            bearFrom = pose.feetScreen.takeIf { it.isSpecified }?.let { Offset(it.x, it.y - pose.currentH * 0.6f) } ?: Offset.Zero
            bearStartMs = SystemClock.elapsedRealtime()
        }
    }

    private fun stepOpenApp(g: PetGoal.OpenApp, d: PetDirective, c: PetContext, dt: Float, token: Int) {
        // Only small form walks; big form is driven by stepBear.
        if (!smallForm || goalPhase != 0) return
        val rect = widgetRect(g.widgetId)
        val spot = rect?.let { widgetSpot(it, WidgetAct.PUSH, c.vp, c.canvasPx, profile, pose.imgAspect, pushStandoffPx) }
        // Without a reachable spot the app launches at once.
        if (spot == null) { stopWalk(); launchApp(g.packageName); finishOpenApp(d, c); return }
        if (!stepWalk(pose, spot.world.x, spot.world.y, WALK_SPEED, dt)) return
        goalPhase = 1
        openPhase = 2
        pose.facing = spot.dir
        actor.cancel()
        val tapAct = listOf("pick", "greet").firstOrNull { packs?.has(it) == true }
        // The token check keeps a replaced directive from launching the app.
        val finish = { if (token == runSeq) { launchApp(g.packageName); finishOpenApp(d, c) } }
        if (tapAct == null) finish() else actor.start(tapAct, priority = d.priority, onDone = finish)
    }

    /**
     * Ends the directive without done; OpenAppPickDone handles the wrap-up instead.
     */
    private fun finishOpenApp(d: PetDirective, c: PetContext) {
        current = null
        gapLeft = d.gap ?: DEFAULT_GAP
        OpenAppPickDone(this, c, d).invoke()
    }

    /** 小熊飞向图标：0.8 秒后落到图标上，打开应用。 */
    private fun stepBear(now: Long) {
        val d = current
        val g = d?.goal as? PetGoal.OpenApp
        // In any other state a leftover bear sprite is cleared, once.
        if (d == null || g == null || smallForm || openPhase != 2) {
            if (bearStartMs != 0L) { controller?.bearFly?.value = null; bearStartMs = 0L }
            return
        }
        val target = widgetRect(g.widgetId)?.center ?: bearFrom
        // Progress over 800 ms; e.g. 400 ms in gives t 0.5, which is halfway along the line,
        // lifted by the full 160 px arc and rotated 270°.
        val t = ((now - bearStartMs) / 800f).coerceIn(0f, 1f)
        val pos = Offset(bearFrom.x + (target.x - bearFrom.x) * t,
            bearFrom.y + (target.y - bearFrom.y) * t - sin(t * Math.PI.toFloat()) * 160f)
        controller?.bearFly?.value = BearFlySpec(pos, 540f * t)
        if (t >= 1f) {
            controller?.bearFly?.value = null
            launchApp(g.packageName)
            lastCtx?.let { finishOpenApp(d, it) }
        }
    }

    // ───────────────────────── 手势 ─────────────────────────

    fun onTap(p: Offset, region: PetBodyRegion?, activity: Int, vp: ViewportState, canvasPx: IntSize, dt: Float) {
        val c = context(dt, activity, vp, canvasPx) ?: return
        // Every gesture stamps lastInteractAt, resetting idleSeconds; the brain's directive runs
        // before the event is reported to onInteraction.
        lastInteractAt = SystemClock.elapsedRealtime()
        brain.onTap(c, p, region)?.let { run(it, c) }
        brain.onInteraction(c, "tap", c.currentAction, region)
    }

    fun onDoubleTap(activity: Int, vp: ViewportState, canvasPx: IntSize, dt: Float) {
        val c = context(dt, activity, vp, canvasPx) ?: return
        lastInteractAt = SystemClock.elapsedRealtime()
        brain.onDoubleTap(c)?.let { run(it, c) }
        brain.onInteraction(c, "double_tap", c.currentAction)
    }

    fun onFormPinch(spread: Boolean, activity: Int, vp: ViewportState, canvasPx: IntSize, dt: Float) {
        val c = context(dt, activity, vp, canvasPx) ?: return
        lastInteractAt = SystemClock.elapsedRealtime()
        brain.onFormPinch(c, spread)?.let { run(it, c) }
        brain.onInteraction(c, if (spread) "pinch_out" else "pinch_in", c.currentAction)
    }

    /** 拎起：放下手头的事，演挣扎 / 发懵 / 惊慌（对话开着时由它配一句）。 */
    fun onGrab(activity: Int, vp: ViewportState, canvasPx: IntSize, dt: Float) {
        // A second grab while already held is ignored.
        if (pose.grabbed) return
        val c = context(dt, activity, vp, canvasPx) ?: return
        lastInteractAt = SystemClock.elapsedRealtime()
        // Read before the cancel below, which would empty the current action.
        val was = c.currentAction
        // Bumped so callbacks from the dropped directive are stale.
        runSeq++
        current = null
        endShow()
        liftCarryId = null
        controller?.widgetNudge?.value = emptyMap()
        stopWalk()
        pose.grabbed = true
        // Picks at random among grabbed, dazed and panic, limited to what the pack has; with none
        // available the pet is still grabbed but plays nothing.
        val act = GRAB_ACTIONS.filter { packs?.has(it) == true }.randomOrNull()
        actor.cancel()
        if (act != null) {
            actor.start(act, HELD_SECONDS, priority = GRAB_PRIORITY)
            chat?.grabSpeak(act)
        }
        // A fresh context reports grabbed = true to the brain; the earlier context is used if
        // rebuilding fails.
        brain.onInteraction(context(dt, activity, vp, canvasPx) ?: c, "grab", was)
    }

    fun onDragBy(dx: Float, dy: Float, vp: ViewportState, canvasPx: IntSize) {
        if (!pose.grabbed) return
        applyDrag(pose, smallForm, dx, dy, canvasPx.width.coerceAtLeast(1).toFloat(), vp) { frozenScreen = null }
        // Lean is 0.4 × dx, clamped to ±10; e.g. dx 30 gives 10.
        pose.lean = (dx * 0.4f).coerceIn(-10f, 10f)
        // Uses a nominal 16 ms frame and the last activity, since drag events carry neither.
        val c = context(0.016f, lastActivity, vp, canvasPx) ?: return
        brain.onInteraction(c, "drag", c.currentAction)
    }

    /** 放手：落地回待机，并记下新位置。 */
    fun onDrop(activity: Int, vp: ViewportState, canvasPx: IntSize, dt: Float) {
        if (!pose.grabbed) return
        pose.grabbed = false
        lastInteractAt = SystemClock.elapsedRealtime()
        actor.cancel()
        restIdle()
        // Flags the drop position for saving in whichever form is current.
        if (smallForm) pendingSaveSmall = true else pendingSaveBig = true
        context(dt, activity, vp, canvasPx)?.let { brain.onInteraction(it, "drop", "") }
    }

    /** AI 给出的拎起反应：仍被拎着时演它，并说出台词。 */
    fun applyAiGrabReaction(act: String, line: String) {
        // The reaction plays only while still grabbed and if the pack has it; the line shows
        // either way.
        if (pose.grabbed && act.isNotBlank() && packs?.has(act) == true) actor.start(act, HELD_SECONDS, priority = GRAB_PRIORITY)
        if (line.isNotBlank()) sayBubble(line)
    }

    /** 回到前台（解锁 / 回桌面）：交给大脑出欢迎反应。 */
    fun onHostStarted(activity: Int, vp: ViewportState, canvasPx: IntSize) {
        val c = context(0.016f, activity, vp, canvasPx) ?: return
        brain.onUnlock(c)?.let { run(it, c) }
    }

    /** 退到后台：被拎着就先放下。 */
    fun onHostStopped() {
        // Reuses the last viewport and canvas; onDrop returns early when the pet is not grabbed.
        onDrop(lastActivity, lastVp, lastCanvas, 0.016f)
    }

    /** 换形象：新帧包接手，进行中的指令作废，回待机。 */
    fun onProfileSwapped(set: FramePackSet) {
        packs = set
        actor.swapSet(set)
        // The bump turns callbacks from actions of the old packs stale.
        runSeq++
        current = null
        endShow()
        restIdle()
    }

    // ───────────────────────── 气泡 ─────────────────────────

    /** 冒一个气泡；[seconds] ≤ 0 时按字数定停留时间（3–9 秒）。 */
    fun sayBubble(text: String, seconds: Float = 0f) {
        bubble = text
        // E.g. 10 characters: 2.5 + 2.2 = 4.7 s; 40 characters clamp to 9 s, and short text stays
        // at least 3 s.
        bubbleLeft = if (seconds > 0f) seconds else (2.5f + text.length * 0.22f).coerceIn(3f, 9f)
    }

    private companion object {
        val DEFAULT_PROFILE = PetProfile("default")
        val GRAB_ACTIONS = listOf("grabbed", "dazed", "panic")
        /** 保持这么久即视为"一直演到被顶替"。 */
        const val HELD_SECONDS = 9999f
        /**
         * Priority given to grab actions and AI grab reactions.
         */
        const val GRAB_PRIORITY = 3
        const val DEFAULT_GAP = 1.2f
        /**
         * Seconds before a non-held goal gives up.
         */
        const val GOAL_TIMEOUT = 25f
        /**
         * Minimum hold for edge and top shows.
         */
        const val SHOW_SECONDS = 5f
        /**
         * Speed passed to stepWalk for widget and icon approaches.
         */
        const val WALK_SPEED = 80f
    }
}
