/*
 * Drives a launcher pet with local rules: a daily schedule read from minute-of-day (sleep window,
 * meal windows), per-tick countdowns for wandering, idle lines and shows, and reactions to tap,
 * double tap, pinch and unlock. tick advances the schedule flags and timers. nextDirective then
 * asks urgentDirective before leisureDirective, so sleep, wake reactions, greetings and meals come
 * before idle play. onDirectiveDone resets timers by goal type and hands flags such as justArrived
 * back to leisureDirective. All methods share the sleeping/sleepBreak/wakeReaction state, and the
 * optional chat controller may take over spoken lines.
 */
package com.talleto.launcher.pet

import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.geometry.Offset
import kotlin.random.Random

/**
 * 本地规则脑：作息节律（入睡 / 起床 / 饭点）+ 闲时随机表演 + 点击、双击、捏合、解锁反应。
 * 有对话能力时由 [chat] 的 tapRegionSpeak / wakeSpeak 接管台词。
 */
class LocalRuleBrain : PetBrain {

    /** 对话中：不出自主指令 */
    @Volatile
    var chatMode: Boolean = false
        /**
         * Only module code flips this; while true, nextDirective returns null and onDirectiveDone
         * forwards completion to chat.onPerformerDone.
         */
        internal set

    /** 唤醒反应/部位点击说话路由；为 null 表示无对话能力 */
    var chat: ChatController? = null

    var onChatExited: (() -> Unit)? = null

    /** 闲逛倒计时（秒）：小形态随机落点 */
    private var wanderCountdown = 6f
    /** 气泡独立计时：小形态闲语 */
    private var bubbleTimer = 9f
    /** 大形态：到点出来玩的倒计时 */
    private var playCountdown = 90f
    /** 大形态：闲时表演倒计时 */
    private var idleSwapCountdown = 30f
    /** 演出连播去重：记住上一出避免连续复读同一动作 */
    private var lastIdleShow = ""
    /** 小形态剩余玩耍时间（秒），耗尽后回窝 */
    private var playRemain = 0f
    /** 上次处理的分钟数（-1 = 尚未处理） */
    private var lastMinute = -1
    /** 刚到达落点，下一拍出到达反应 */
    private var justArrived = false
    /** 夜间睡眠：正在睡 / 刚起床 / 夜访中 / 夜访后倒头台词 / 逗醒反应（开心 / 生气） */
    private var sleeping = false
    /**
     * Set by tick when the clock leaves the sleep window, and consumed exactly once by
     * urgentDirective.
     */
    private var justWoke = false
    private var sleepBreak = false        // 夜访中：已被叫醒，短暂可互动
    /**
     * Counts down only in the large-form branch of tick.
     */
    private var sleepBreakRemain = 0f
    private var resleepLine = false       // 夜访结束倒头时说一句
    /**
     * Set by wakeFromSleepTap; cleared when urgentDirective reads it or when the sleep window
     * ends.
     */
    private var wakeReaction: String? = null  // null=未被夜访 / "happy" / "angry"
    private var pendingMeal = false       // 饭点：待进食
    /** 摘星星冷却截止（elapsedRealtime） */
    private var pickCooldownUntil = 0L
    /** 解锁问候冷却截止（elapsedRealtime） */
    private var unlockCooldownUntil = 0L

    /** 闲时表演间隔（秒）：越活跃越短 */
    private fun idleSwapInterval(activity: Int): Float = when (activity.coerceIn(0, 2)) {
        // Activity is clamped first, so -3 uses the 30–60 s band and 5 uses the 6–14 s band; level
        // 1 gives 12–26 s.
        0 -> 30f + Random.nextFloat() * 30f
        1 -> 12f + Random.nextFloat() * 14f
        else -> 6f + Random.nextFloat() * 8f
    }

    /**
     * Check order is the priority order: in small form only sleep or a meal (walk home); in large
     * form sleep, then the wake reaction, then the wake greeting, then the meal.
     */
    fun urgentDirective(ctx: PetContext): PetDirective? {
        // 小形态：要睡或到饭点 → 先回窝
        if (ctx.smallForm) {
            return when {
                // sleeping is checked without sleepBreak, and neither flag is cleared here, so
                // every call repeats the go-home order while the pet stays small.
                sleeping -> PetDirective("walk_side", PetGoal.GoHome, bubble = "呼啊…困了", priority = 1)
                pendingMeal -> PetDirective("walk_side", PetGoal.GoHome, bubble = "到饭点啦！", priority = 1)
                else -> null
            }
        }
        // 夜间：睡觉；夜访结束后倒头时说一句
        if (sleeping && !sleepBreak) {
            // resleepLine is cleared even when no sleep pack exists, so the drowsy line appears at
            // most once per visit.
            val line = if (resleepLine) "呼啊…再睡会儿…" else null
            resleepLine = false
            // A null here lets nextDirective fall through to leisureDirective.
            return if (ctx.packs?.has("sleep") == true)
                // The 9999 s bubble keeps the line up for the whole sleep.
                PetDirective("sleep", bubble = line, bubbleDuration = 9999f) else null
        }
        // 夜访被逗醒的反应（开心/生气）；对话接管了台词时不再出本地台词
        wakeReaction?.let { mood ->
            wakeReaction = null
            // Cleared before anything else so the reaction fires once.
            Log.i("PetDebug", "逗醒反应: $mood")
            val reacted = when (mood) {
                "angry" -> ctx.packs?.has("angry") == true
                "happy" -> ctx.packs?.has("happy") == true
                else -> false
            }
            // Short-circuit: chat.wakeSpeak is called only when the mood's pack exists.
            val spoke = reacted && chat?.wakeSpeak(mood) == true
            val act = when {
                mood == "angry" && ctx.packs?.has("angry") == true -> "angry"
                mood == "happy" && ctx.packs?.has("happy") == true -> "happy"
                else -> ""
            }
            // Example: mood angry, angry pack present, chat spoke, so the bubble is null; with no
            // angry pack the action is empty and the short local line shows without asking chat.
            val bub = when (act) {
                "angry" -> if (spoke) null else "哼！谁让你吵醒我~"
                "happy" -> if (spoke) null else "嘿嘿，陪你玩~"
                else -> if (mood == "angry") "哼！吵醒我啦~" else "嘿嘿~"
            }
            return PetDirective(act, bubble = bub)
        }
        // 刚睡醒：起床问候
        if (justWoke) {
            // Cleared first so the morning greeting fires once per wake.
            justWoke = false
            Log.i("PetDebug", "刚睡醒 → 起床问候")
            val greet = "早上好~"
            // Without a greet pack the greeting still shows as a bubble with an empty action.
            return if (ctx.packs?.has("greet") == true)
                PetDirective("greet", bubble = greet) else PetDirective("", bubble = greet)
        }
        if (pendingMeal) {
            // With no eat pack the meal is dropped entirely, so this branch does not fire on every
            // call.
            if (ctx.packs?.has("eat") != true) { pendingMeal = false; return null }
            // The bubble lasts 22–35 s; pendingMeal stays true until onDirectiveDone sees the eat
            // action finish.
            return PetDirective("eat", bubble = "开饭咯~", bubbleDuration = 22f + Random.nextFloat() * 13f)
        }
        return null
    }

    /** 闲逛到达后的互动戏：打招呼 / 抱小熊 / 坐着玩 / 开心 */
    private fun arriveReaction(ctx: PetContext): PetDirective? {
        // One roll drives cumulative bands, so a missing pack falls through. Example: r=0.2
        // without greet moves to the sit/hug band.
        val r = Random.nextFloat()
        fun has(a: String) = ctx.packs?.has(a) == true
        return when {
            // The greet carries a tap line half the time.
            r < 0.30f && has("greet") -> PetDirective("greet", bubble = if (Random.nextBoolean()) packLine(ctx, TAP_LINES, "tap") else null)
            r < 0.48f && (has("sit_play") || has("hug_bear")) -> {
                // With both packs it is a coin flip; with only one, that one is used.
                val act = if (has("hug_bear") && (!has("sit_play") || Random.nextBoolean())) "hug_bear" else "sit_play"
                PetDirective(act, bubble = if (act == "hug_bear") "小熊给你抱抱~" else "陪我玩嘛~", bubbleDuration = 6f + Random.nextFloat() * 8f)
            }
            // r ≥ 0.62 or no matching pack returns null, and the arrival passes silently.
            r < 0.62f && has("happy") -> PetDirective("happy")
            else -> null
        }
    }

    /** tick：作息节律 + 各倒计时；急切动作见 [urgentDirective]、闲时动作见 [leisureDirective] */
    override fun tick(ctx: PetContext) {
        // While grabbed or transitioning, both the schedule check and every countdown pause.
        if (ctx.grabbed || ctx.transitioning) return
        // 每分钟检查一次：进入睡眠窗口 → 入睡；离开 → 起床问候；进入饭点 → 待进食
        if (ctx.minuteOfDay != lastMinute) {
            Log.i("PetDebug", "作息钟: m=${ctx.minuteOfDay} last=$lastMinute")
            val sleepNow = inSleepWindow(ctx.minuteOfDay)
            // Sleep starts on the edge into the window, or on the first tick (lastMinute -1)
            // inside it, and any pending meal is cancelled.
            if (sleepNow && (lastMinute < 0 || !inSleepWindow(lastMinute))) { sleeping = true; pendingMeal = false }
            // Needs lastMinute ≥ 0, so starting outside the window never fires a wake greeting.
            if (!sleepNow && lastMinute >= 0 && inSleepWindow(lastMinute)) {
                sleeping = false; justWoke = true; sleepBreak = false; resleepLine = false; wakeReaction = null
            }
            // The meal is flagged only on entering a meal window, or on the first tick inside one.
            mealWindow(ctx.minuteOfDay)?.let { if (lastMinute < 0 || mealWindow(lastMinute) == null) pendingMeal = true }
            lastMinute = ctx.minuteOfDay
        }
        val dt = ctx.dt
        if (ctx.smallForm) {
            // playRemain drains even while an arrival reaction is pending.
            playRemain -= dt
            // Wandering does not count down until leisureDirective consumes justArrived;
            // bubbleTimer is counted in leisureDirective instead.
            if (justArrived) return   // 到达反应未出前不再计闲逛
            wanderCountdown -= dt
        } else {
            playCountdown -= dt
            idleSwapCountdown -= dt
            // 夜访时限到 → 结束夜访，下一拍倒头睡
            if (sleepBreak && (run { sleepBreakRemain -= dt; sleepBreakRemain } <= 0f)) {
                sleepBreak = false
                // The next urgentDirective call sends the pet back to sleep with one drowsy line.
                resleepLine = true
            }
        }
    }

    /** 对话中不出指令；急切事优先，其次闲时动作 */
    override fun nextDirective(ctx: PetContext): PetDirective? {
        // Chat mode suppresses even the sleep directive.
        if (chatMode) return null
        return urgentDirective(ctx) ?: leisureDirective(ctx)
    }

    fun leisureDirective(ctx: PetContext): PetDirective? {
        if (ctx.smallForm) {
            // 玩够了 → 回窝
            if (playRemain <= 0f) {
                // 999 blocks a repeated go-home until onDirectiveDone for GoHome or ComeOut sets
                // playRemain again.
                playRemain = 999f
                return PetDirective("walk_side", PetGoal.GoHome, priority = 1)
            }
            // 刚到达：有机会演一段到达反应
            if (justArrived) {
                justArrived = false
                // The next wander comes 2.5–5.5 s after the arrival is handled, whether or not a
                // reaction plays.
                wanderCountdown = 2.5f + Random.nextFloat() * 3f
                arriveReaction(ctx)?.let { return it }
                return null
            }
            // 晃出去：去图标旁看一眼（命中率由 widgetVisit 内部控制）或随机点
            if (wanderCountdown <= 0f) {
                // Reset before the widget roll, so a miss still waits 8–16 s before the next
                // wander.
                wanderCountdown = 8f + Random.nextFloat() * 8f
                widgetVisit(ctx)?.let { return it }
                val (tx, ty) = pickWanderTarget(ctx.pose, ctx.vp, ctx.canvasPx.width.toFloat(), ctx.canvasPx.height.toFloat())
                return PetDirective(
                    "walk_side",
                    PetGoal.Point(tx, ty, 52f + Random.nextFloat() * 30f),
                )
            }
            // 气泡走独立计时
            bubbleTimer -= ctx.dt
            // bubbleTimer drains here, not in tick, so it only advances on calls that get past the
            // wander and arrival branches.
            if (bubbleTimer <= 0f) {
                // The next idle line comes in 9–18 s.
                bubbleTimer = 9f + Random.nextFloat() * 9f
                return PetDirective("", bubble = BUBBLE_IDLE.random())
            }
            return null
        }

        // 大形态：到点出来玩
        if (playCountdown <= 0f && !sleepBreak) {
            playCountdown = 999f
            return PetDirective("", PetGoal.ComeOut, priority = 1)
        }
        // 闲时表演
        if (idleSwapCountdown <= 0f) {
            // Reset before idleShow, so a show that yields nothing still waits a full interval.
            idleSwapCountdown = idleSwapInterval(ctx.activity)
            idleShow(ctx)?.let { return it }
        }
        return null
    }

    /** 去某个可见图标旁互动（约 38% 命中），随机挑一种玩法 */
    private fun widgetVisit(ctx: PetContext): PetDirective? {
        val roll = Random.nextFloat()
        // Rolls above 0.38 skip, so about 38% of wander turns try a widget.
        if (roll > 0.38f) return null
        val w = ctx.canvasPx.width.toFloat(); val h = ctx.canvasPx.height.toFloat()
        // Only widgets whose rect center lies inside the canvas count as visible.
        val visible = ctx.widgets.filter { (_, r) -> r.center.x in 0f..w && r.center.y in 0f..h }
        Log.i("PetDebug", "图标定点抽签: roll=$roll 候选=${ctx.widgets.size} 可视=${visible.size} " +
            ctx.widgets.joinToString { (n, r) -> "${n.take(4)}@屏(${r.center.x.toInt()},${r.center.y.toInt()})" })
        if (visible.isEmpty()) return null
        val name = visible.random().first
        // when takes the first matching range, so 0.30 exactly is SIT_BY; the bands are
        // 30/22/15/15/10/8%.
        val style: WidgetAct = when (Random.nextFloat()) {
            in 0f..0.30f -> WidgetAct.SIT_BY
            in 0.30f..0.52f -> WidgetAct.PUSH
            in 0.52f..0.67f -> WidgetAct.THROW
            in 0.67f..0.82f -> WidgetAct.LIFT
            in 0.82f..0.92f -> WidgetAct.SIT_ON
            else -> WidgetAct.NAP
        }
        // The when over WidgetAct must cover every constant, so BEAR_THROW and SHOE_SMASH have
        // lines although this roll never yields them.
        val bubble = when (style) {
            WidgetAct.SIT_BY -> "陪你坐一会儿~"
            WidgetAct.PUSH -> "推推推！"
            WidgetAct.THROW -> "飞喽—"
            WidgetAct.LIFT -> "搬走喽~"
            WidgetAct.SIT_ON -> "这个座位不错"
            WidgetAct.NAP -> "靠着歇会儿…"
            WidgetAct.BEAR_THROW -> "小熊出击！"
            WidgetAct.SHOE_SMASH -> "看鞋！"
        }
        return PetDirective("walk_side", PetGoal.WidgetTarget(name, style), bubble)
    }

    /** 大形态闲时表演：先抽顶部/边缘演出（摘星星 / 秋千 / 倒挂 / 偷瞄），落空再抽原地动作；连播去重 */
    private fun idleShow(ctx: PetContext): PetDirective? {
        fun has(a: String) = ctx.packs?.has(a) == true
        // The same r drives both tiers: below 0.08 pick, below 0.18 swing/hang, below 0.26 peek.
        // Example: r=0.05 with pick on cooldown falls to swing/hang if present.
        val r = Random.nextFloat()
        // —— 顶部/边缘演出 ——
        var arena: String? = if (r < 0.08f && has("pick") && SystemClock.elapsedRealtime() >= pickCooldownUntil && pickStarTarget(ctx) != null) "pick"
            else if (r < 0.18f && (has("swing") || has("hang_top")))
                // Only hang_top available always gives hang_top; with both packs hang_top wins 30%
                // of the time.
                if (has("hang_top") && (!has("swing") || Random.nextFloat() < 0.3f)) "hang_top" else "swing"
            else if (r < 0.26f && has("peek_face")) "peek" else null
        // An arena show equal to the last one is dropped, and the same r continues to the in-place
        // tier.
        arena?.takeIf { it != lastIdleShow }?.let { act ->
            lastIdleShow = act
            return when (act) {
                "swing" -> PetDirective("swing", PetGoal.TopSwing, bubble = "看我的新秋千~")
                "hang_top" -> PetDirective("hang_top", PetGoal.TopSwing, bubble = "看我的倒挂金钩！")
                "pick" -> { pickCooldownUntil = SystemClock.elapsedRealtime() + 150_000L; val t = pickStarTarget(ctx) ?: ""
                    Log.i("PetDebug", "待机彩蛋: 摘星星 目标=$t")
                    PetDirective("pick", PetGoal.PickStar(t), bubble = "咻—摘颗星星给你~") }
                else -> if (has("peek_bottom") && Random.nextFloat() < 0.2f)        // ~20% 偷瞄底边，否则左右随机
                    PetDirective("peek_bottom", PetGoal.EdgeSide(2), bubble = "下面也要看看~")
                else PetDirective("peek_face", PetGoal.EdgeSide(if (Random.nextFloat() < 0.5f) -1 else 1), bubble = "哈喽~")
            }
        }
        // —— 原地动作 ——
        // 舞类排除角色设定里仅限手动触发的动作
        val forbid = ctx.packs?.profile?.manualOnly.orEmpty()
        val canDance = has("dance") && "dance" !in forbid
        val canSpin = has("dance_spin") && "dance_spin" !in forbid
        // r below 0.26 reaches dancing only when no arena show played, or the one chosen repeated.
        val idle: String? = when {
            r < 0.26f && (canDance || canSpin) -> if (canSpin && (!canDance || Random.nextBoolean())) "dance_spin" else "dance"
            r < 0.36f && has("dance_laugh") -> "dance_laugh"
            r < 0.48f && has("greet") -> "greet"
            r < 0.66f && has("stretch") -> "stretch"
            r < 0.84f && has("think") -> "think"
            else -> if (has("look")) "look" else null
        }?.takeIf { it != lastIdleShow }
         ?: listOf("look", "stretch", "think").filter { it != lastIdleShow }.filter { has(it) }.randomOrNull()   // 抽中上一出 → 换演一个别的
        if (idle == null) return null
        // lastIdleShow is shared by both tiers, so an arena show and an in-place act never repeat
        // back to back.
        lastIdleShow = idle
        return PetDirective(idle, bubble = when (idle) {
            "dance" -> "给你跳一段~"; "dance_spin" -> "转个圈给你看~"; "dance_laugh" -> "哈哈哈哈——笑死我了~"; else -> null })
    }

    /** 指令结束：按目标类型重置各倒计时 */
    override fun onDirectiveDone(ctx: PetContext, d: PetDirective) {
        // Chat is told a performance finished before any timer resets.
        if (chatMode) chat?.onPerformerDone()
        // Finishing eat clears the meal whatever goal it had.
        if (d.action == "eat") pendingMeal = false
        when (d.goal) {
            is PetGoal.Point -> justArrived = true
            is PetGoal.WidgetTarget -> wanderCountdown = 3.5f + Random.nextFloat() * 4f
            is PetGoal.GoHome -> {
                // A finished GoHome re-arms every large-form timer and zeroes small-form play.
                playCountdown = playInterval(ctx.activity)
                playRemain = 0f
                wanderCountdown = 6f
                idleSwapCountdown = idleSwapInterval(ctx.activity)
            }
            is PetGoal.ComeOut -> {
                // Play time and a quick first wander start when the pet comes out.
                playRemain = playDuration(ctx.activity)
                wanderCountdown = 2f
                justArrived = false
            }
            else -> {}
        }
    }

    /** 单击：睡着时先出声或逗醒；否则按点中部位反应，落空再打招呼 / 开心 / 兜底动作 */
    override fun onTap(ctx: PetContext, pos: Offset, region: PetBodyRegion?): PetDirective? {
        // While asleep outside a visit, a tap either hushes or wakes. During a visit, taps are
        // ignored while the sleep action still plays.
        if (sleeping) {
            if (!sleepBreak) {
                // Without a sleep_out pack the pet cannot be woken by tapping.
                if (ctx.packs?.has("sleep_out") != true) return PetDirective("", bubble = "嘘…我睡着呢")
                return wakeFromSleepTap()
            }
            if (ctx.currentAction == "sleep") return null
        }
        val act = pickRegionAct(ctx, region)
        // Chat is asked only when a region act exists; if it spoke, local lines are suppressed
        // below.
        val spoke = act != null && chat?.tapRegionSpeak(act, region, ctx.currentAction) == true
        tapRegionDirective(ctx, region, act, !spoke)?.let { return it }
        val line = if (!spoke && region != null && Random.nextFloat() < 0.75f)
            packLine(ctx, REGION_TAP_LINES.getValue(region), "tap_" + region.name.lowercase())
        else null
        // Bands: below 0.5 greet, below 0.72 happy, else the fallback; missing packs fall through.
        val r = Random.nextFloat()
        if (r < 0.5f && ctx.packs?.has("greet") == true)
            return PetDirective("greet", bubble = line ?: if (!spoke && Random.nextBoolean()) packLine(ctx, TAP_LINES, "tap") else null)
        if (r < 0.72f && ctx.packs?.has("happy") == true)
            return PetDirective("happy", bubble = line ?: if (!spoke) "嘿嘿~" else null)
        // The fallback action may be empty, leaving only the bubble.
        return PetDirective(tapFallbackAct(ctx), bubble = line ?: if (!spoke) packLine(ctx, TAP_LINES, "tap") else null)
    }

    /** 点击兜底动作：角色设定的 click 场景链（默认 greet/happy/think）里第一个有的 */
    private fun tapFallbackAct(ctx: PetContext): String {
        val defaults = listOf("greet", "happy", "think")
        val chain = ctx.packs?.profile?.sceneChain("click", defaults) ?: defaults
        // Returns the first chain entry with a pack, or "" if none has one.
        return chain.firstOrNull { ctx.packs?.has(it) == true } ?: ""
    }

    /** 夜访逗醒：短暂陪玩，随机开心或生气 */
    private fun wakeFromSleepTap(): PetDirective {
        sleepBreak = true
        // The visit lasts 35–60 s, though tick drains it only in large form.
        sleepBreakRemain = 35f + Random.nextFloat() * 25f
        wakeReaction = if (Random.nextBoolean()) "angry" else "happy"
        Log.i("PetDebug", "夜访逗醒: 反应=$wakeReaction 陪玩≈${sleepBreakRemain.toInt()}s")
        // The WakeUp directive runs first; urgentDirective emits the stored reaction afterwards.
        return PetDirective("", PetGoal.WakeUp, priority = 1)
    }

    /** 台词：优先角色设定里该 key 的台词，否则内置列表随机 */
    private fun packLine(ctx: PetContext, builtin: List<String>, key: String): String =
        ctx.packs?.profile?.randomLine(builtin, key) ?: builtin.random()

    /** 点中部位 → 可用动作里随机一个（角色设定 touchMap 优先） */
    private fun pickRegionAct(ctx: PetContext, region: PetBodyRegion?): String? {
        if (region == null) return null
        // The profile's touchMap is keyed by the lowercased region name and replaces the built-in
        // list when present.
        val acts = ctx.packs?.profile?.touchMap?.get(region.name.lowercase()) ?: tapRegionActions(region)
        // Only acts whose packs exist are candidates; none gives null.
        val usable = acts.filter { ctx.packs?.has(it) == true }
        return if (usable.isNotEmpty()) usable.random() else null
    }

    /** 部位反应指令；withLine=false 时台词交给对话 */
    private fun tapRegionDirective(ctx: PetContext, region: PetBodyRegion?, act: String?, withLine: Boolean = true): PetDirective? {
        if (region == null || act == null) return null
        val line = if (withLine && Random.nextFloat() < 0.75f)
            // Lines are keyed by act and prefer act-specific lists over region lists; 75% chance.
            packLine(ctx, TAP_ACTION_LINES[act] ?: REGION_TAP_LINES.getValue(region), act)
        else null
        Log.i("PetDebug", "部位反应: ${region.zh} → $act" + (if (withLine) "" else "（台词归小智）"))
        return PetDirective(act, bubble = line)
    }

    /** 双击：有对话能力时进出对话，否则切换形态 */
    override fun onDoubleTap(ctx: PetContext): PetDirective? {
        // A sleeping pet ignores double taps unless a night visit is running.
        if (sleeping && !sleepBreak) return null
        chat?.let { c ->
            if (c.available()) {
                if (c.exitIfChatting()) return null   // 对话中：退出对话
                if (c.sessionBusy()) return null      // 会话忙：吃掉双击
                c.requestChat(ctx)
                return null          // 双击已用于呼叫对话，不切形态
            }
        }
        // With no chat controller, or one not available, the double tap toggles form.
        return formToggle(ctx)
    }

    /** 捏合切形态：放大=大形态 / 缩小=小形态，已是目标形态时不动。
     *  对话中 / 夜间睡觉时不动。 */
    override fun onFormPinch(ctx: PetContext, grow: Boolean): PetDirective? {
        // Ignored during any ongoing chat or real sleep.
        if (chat?.chatOngoing() == true || (sleeping && !sleepBreak)) return null
        // Toggles only when grow equals smallForm, that is growing from small or shrinking from
        // large; otherwise the pet is already in that form.
        if (grow == ctx.smallForm) return formToggle(ctx)
        return null
    }

    /** 切形态：小形态 → 回窝，大形态 → 出来 */
    private fun formToggle(ctx: PetContext): PetDirective =
        if (ctx.smallForm) PetDirective("walk_side", PetGoal.GoHome, priority = 1)
        else PetDirective("", PetGoal.ComeOut, priority = 1)

    /** 解锁问候：睡觉时不出；有冷却 */
    override fun onUnlock(ctx: PetContext): PetDirective? {
        // Blocked for the whole sleep, night visits included.
        if (sleeping) return null
        val now = android.os.SystemClock.elapsedRealtime()
        if (now < unlockCooldownUntil) return null
        // The cooldown is set only when a greeting is actually issued; elapsedRealtime keeps
        // counting through device sleep.
        unlockCooldownUntil = now + 600_000L   // 10 分钟
        // Without a greet pack only the bubble shows, at default priority.
        return if (ctx.packs?.has("greet") == true)
            PetDirective("greet", bubble = "欢迎回来~", priority = 1)
        else PetDirective("", bubble = "欢迎回来~")
    }
}
