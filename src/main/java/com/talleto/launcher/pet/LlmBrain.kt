/*
 * Wraps a LocalRuleBrain: every directive and gesture decision is forwarded to local unchanged,
 * and this class adds two AI extras on top. A grab or drag that passes the config and throttle
 * checks builds a scene snapshot and launches a request on the given scope, with interactInFlight
 * and lastInteractAt limiting how often that happens. Each tick also runs briefings. When the
 * xiaozhi and news options are on, briefings starts one news broadcast per day after 10:00, and
 * otherwise a stock round at most every 30 minutes during trading hours. briefInFlight keeps only
 * one briefing job alive at a time.
 */
package com.talleto.launcher.pet

import android.os.SystemClock
import android.util.Log
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 脑：日常决策照旧交给本地规则脑 [local]；开启自定义 AI 时，拖动 / 拎起由 AI 生成台词与反应；
 * 开启新闻播报时负责兴趣播报（每天一次新闻、开市期间约每半小时一轮自选股），经小智播出。
 */
class LlmBrain(
    val local: LocalRuleBrain,
    private val scope: CoroutineScope,
    private val config: () -> PetAiConfig,
) : PetBrain {
    /** 直接冒一句气泡。 */
    var sayNow: ((String) -> Unit)? = null
    /** 拎起反应：(动作, 台词)。 */
    var reactNow: ((String, String) -> Unit)? = null
    /** 经小智播报一段话，返回是否交出。 */
    var speakViaXiaozhi: (suspend (String) -> Boolean)? = null
    /** 上次播新闻的日期（yyyy-MM-dd）与记下它。 */
    var lastNewsDay: () -> String? = { null }
    /**
     * markNewsDay is called only after newsDailyOk reports success, and lastNewsDay is compared
     * with today's key in briefings; both default to no-ops returning null.
     */
    var markNewsDay: (String) -> Unit = {}

    /** 最近一轮的自选股行情与公告摘要（小智工具用）。 */
    @Volatile var stockBriefing: String = ""
    @Volatile var newsBriefing: String = ""

    /** 一次互动请求在路上时不再发下一次。 */
    @Volatile internal var interactInFlight = false
    /**
     * Elapsed time of the last AI request start; only drag events are throttled by it.
     */
    private var lastInteractAt = 0L
    /**
     * Set before a briefing job launches and cleared in that job's finally, so an exception or
     * early return cannot leave briefings blocked.
     */
    @Volatile private var briefInFlight = false
    /**
     * Earliest elapsed time for the next news attempt; it is pushed ten minutes ahead on every
     * attempt, so a failed broadcast retries at that pace.
     */
    private var nextNewsTryAt = 0L
    /**
     * Set when a stock round starts and on chat exit, before any fetch, so a round that finds a
     * non-trading day or no quotes still waits the full 30 minutes.
     */
    private var lastStockRoundAt = 0L

    // ───────── 日常决策：本地规则脑 ─────────

    override fun nextDirective(ctx: PetContext): PetDirective? = local.nextDirective(ctx)
    override fun onTap(ctx: PetContext, pos: androidx.compose.ui.geometry.Offset, region: PetBodyRegion?): PetDirective? =
        local.onTap(ctx, pos, region)
    override fun onDoubleTap(ctx: PetContext): PetDirective? = local.onDoubleTap(ctx)
    override fun onFormPinch(ctx: PetContext, grow: Boolean): PetDirective? = local.onFormPinch(ctx, grow)
    override fun onUnlock(ctx: PetContext): PetDirective? = local.onUnlock(ctx)
    override fun onDirectiveDone(ctx: PetContext, d: PetDirective) = local.onDirectiveDone(ctx, d)

    /**
     * The local brain ticks first; briefings only launches coroutines, so tick never waits on the
     * network.
     */
    override fun tick(ctx: PetContext) {
        local.tick(ctx)
        briefings(ctx)
    }

    /** 对话结束：放下在途的互动请求，下一轮行情从现在起算。 */
    fun onChatExited() {
        // Clearing the flag lets the next grab ask at once, and stamping lastStockRoundAt delays
        // the next stock round by a full 30 minutes after a chat.
        interactInFlight = false
        lastStockRoundAt = SystemClock.elapsedRealtime()
    }

    // ───────── 拖动 / 拎起：AI 台词 ─────────

    override fun onInteraction(ctx: PetContext, event: String, wasDoing: String, region: PetBodyRegion?) {
        // Tap, double_tap, pinch and drop events reported by the director end here with no
        // request.
        if (event != "grab" && event != "drag") return
        val cfg = config()
        // Requires custom AI enabled, xiaozhi mode off, and a non-blank url and key.
        if (!cfg.enabled || cfg.xiaozhi || cfg.url.isBlank() || cfg.key.isBlank()) return
        // No request while local chat mode is on or while an earlier one is still pending.
        if (local.chatMode || interactInFlight) return
        val now = SystemClock.elapsedRealtime()
        // A drag asks at most every 8 s; a grab always asks (unless one is in flight).
        if (event == "drag" && now - lastInteractAt < 8_000L) return
        lastInteractAt = now
        interactInFlight = true
        val grab = event == "grab"
        // The snapshot and cfg are captured now, so later pose or settings changes do not affect
        // this request.
        val snapshot = snapshotOf(grab, wasDoing, ctx)
        scope.launch { onInteraction(grab, cfg, ctx, snapshot) }
    }

    /**
     * The user message states grab versus drag, the label of the prior action when there is one,
     * and the current form. On a grab with a remembered lastGrabReaction it also asks for a
     * different reaction this time.
     */
    private fun snapshotOf(grab: Boolean, wasDoing: String, ctx: PetContext): String = buildString {
        append(if (grab) "主人把你拎了起来。" else "主人正拖着你在桌面上移动。")
        if (wasDoing.isNotBlank()) append("你刚才在：${ActionLabelFormatter(ctx.packs.profile.actionMeta)(wasDoing)}。")
        append(if (ctx.smallForm) "你现在是小小的形态。" else "你现在是大形态。")
        if (grab) lastGrabReaction?.let { append("上次被拎起的反应：${InteractSnapshotFormatter(it)}，这次换一个。") }
    }

    /**
     * Joins char and style with a full-width comma, or returns char alone when style is blank;
     * e.g. char "A" and style "B" give "A，B".
     */
    internal fun personaOf(ctx: PetContext): String {
        val p = ctx.packs.profile.persona
        return if (p.style.isBlank()) p.char else "${p.char}，${p.style}"
    }

    /**
     * Prompt for drag lines: one spoken sentence of at most 20 characters, with no quotes or
     * emoji.
     */
    internal fun interactPrompt(petName: String, ownerTitle: String, persona: String): String =
        "你是住在用户手机桌面里的桌面宠物${petName}（$persona），称呼用户为「${ownerTitle}」。" +
            "根据下面的情形，用一句口语化、俏皮的短句回应（不超过20个字），只输出这句话，不要引号和表情。"

    /**
     * Prompt for grabs: the options are the GRAB_REACTION_LABELS keys passed through
     * InteractSnapshotFormatter and joined with 、, and the reply must be a JSON object with act
     * and line.
     */
    internal fun grabPrompt(petName: String, ownerTitle: String, persona: String): String =
        "你是住在用户手机桌面里的桌面宠物${petName}（$persona），称呼用户为「${ownerTitle}」。" +
            "主人把你拎了起来。从可选反应里挑一个，并配一句口语化的短台词（不超过20个字）。" +
            "可选反应：${GRAB_REACTION_LABELS.keys.joinToString("、", transform = InteractSnapshotFormatter)}。" +
            "只返回 JSON：{\"act\":\"反应id\",\"line\":\"台词\"}"

    /** 解析拎起反应：act 须是可选反应且当前包里有，否则留空；台词截到 40 字。不是 JSON 时整段当台词。 */
    internal fun parseGrabReaction(raw: String, ctx: PetContext): Pair<String, String> {
        // Newlines become spaces, so a multi-line reply still falls back to a single-line bubble.
        val t = raw.replace("\n", " ").trim()
        // The span from the first { to the last } is parsed, which tolerates text around the JSON;
        // e.g. in `ok {"act":"angry","line":"x"}` only the braces part is parsed.
        val s = t.indexOf('{'); val e = t.lastIndexOf('}')
        // With no braces, or } before {, the act is empty and the whole reply becomes the line,
        // cut to 40 characters.
        if (s < 0 || e <= s) return "" to t.take(40)
        val o = runCatching { JSONObject(t.substring(s, e + 1)) }.getOrNull() ?: return "" to t.take(40)
        val allowed = AllowedActionsFilter(ctx.packs.profile.manualOnly, ctx)
        // An act outside GRAB_REACTION_LABELS or rejected by AllowedActionsFilter becomes empty;
        // optString also yields an empty string for a missing key, leaving only the line.
        val act = o.optString("act").trim().takeIf { it in GRAB_REACTION_LABELS && allowed(it) }.orEmpty()
        return act to o.optString("line").trim().take(40)
    }

    /**
     * 向自定义 AI（OpenAI 兼容 chat/completions）发一轮对话，返回回复正文；
     * 没有地址或 key、非 2xx、出错时返回 null。在 IO 线程上跑。
     */
    internal suspend fun postChat(cfg: PetAiConfig, system: String, user: String, maxTokens: Int): String? =
        withContext(Dispatchers.IO) {
            // Blank url or key returns null without any network call.
            if (cfg.url.isBlank() || cfg.key.isBlank()) return@withContext null
            try {
                // Exactly two messages, in order: system first, then user.
                val messages = JSONArray()
                    .put(JSONObject().put("role", "system").put("content", system))
                    .put(JSONObject().put("role", "user").put("content", user))
                postChatCompletion(cfg, messages, maxTokens)
            } catch (e: Exception) {
                // Any exception is logged under PetDebug and turned into null, so callers only
                // need a null check.
                Log.w("PetDebug", "AI 请求异常: ${e.message}")
                null
            }
        }

    // ───────── 兴趣播报：每日新闻、自选股轮播 ─────────

    private fun briefings(ctx: PetContext) {
        // Runs on every tick, but starts work only when xiaozhi and news are on, local chat mode
        // is off, the pet is not grabbed, and no earlier briefing job is running.
        val cfg = config()
        if (!cfg.xiaozhi || !cfg.newsEnabled || local.chatMode || ctx.grabbed || briefInFlight) return
        val now = SystemClock.elapsedRealtime()
        // Elapsed realtime drives the retry intervals; wall-clock time gives the day key and the
        // trading-hours checks.
        val wall = System.currentTimeMillis()
        val today = dayKey(wall)
        // News comes first: from minute 600 (10:00) onward, once per day key, and not before
        // nextNewsTryAt. E.g. at 10:05 with an old lastNewsDay it launches, and a failed attempt
        // retries at 10:15.
        if (ctx.minuteOfDay >= NEWS_FROM_MINUTE && lastNewsDay() != today && now >= nextNewsTryAt) {
            briefInFlight = true
            nextNewsTryAt = now + NEWS_RETRY_MS
            scope.launch(Dispatchers.Main) {
                try {
                    // The day is marked only on success; otherwise only the retry timer limits
                    // further attempts.
                    if (newsDailyOk(newsPrompt(cfg))) markNewsDay(today)
                } finally { briefInFlight = false }
            }
            // Returning here means news and stocks never start in the same tick.
            return
        }
        val codes = StockFetcher.effectiveCodes(cfg.stockCodes, cfg.interests)
        // Cheap checks run on the calling thread; the trading-day check runs inside the IO job.
        if (codes.isEmpty() || now - lastStockRoundAt < STOCK_ROUND_MS || !StockFetcher.isTradingHours(wall)) return
        lastStockRoundAt = now
        briefInFlight = true
        scope.launch(Dispatchers.IO) {
            try {
                // return@launch still runs the finally, so briefInFlight is cleared.
                if (!StockFetcher.isTradingDay(wall)) return@launch
                val quotes = StockFetcher.fetchQuotesOf(codes)
                if (quotes.isEmpty()) return@launch
                // Quotes go through StockLineFormatter and are joined with a full-width semicolon,
                // and the notices use the same separator.
                stockBriefing = quotes.joinToString("；", transform = StockLineFormatter)
                newsBriefing = StockFetcher.fetchNews(quotes).joinToString("；")
                // The announcement clause is appended only when newsBriefing is non-empty.
                val prompt = "请用轻松的口吻播报主人关注的股票行情，价格和涨跌幅照念：$stockBriefing" +
                    (if (newsBriefing.isNotEmpty()) "。相关公告：$newsBriefing" else "")
                // The IO job waits for stockRoundOk on Main, so briefInFlight stays set until the
                // broadcast call returns.
                withContext(Dispatchers.Main) { stockRoundOk(prompt) }
            } finally { briefInFlight = false }
        }
    }

    /**
     * Blank interests drop the topic clause; otherwise the trimmed interests are quoted as the
     * preferred topic.
     */
    private fun newsPrompt(cfg: PetAiConfig): String {
        val topics = cfg.interests.trim()
        return "请用两三句话给主人播报今天的新闻" + (if (topics.isNotEmpty()) "，优先讲和「$topics」有关的" else "") + "。"
    }

    /** 立刻查一次自选股行情（小智问股票时用）；拿不到时为空串。 */
    fun queryStockNow(): String {
        // Runs the fetch on the caller's thread; an empty result returns "" and leaves the
        // previous stockBriefing untouched.
        val cfg = config()
        val quotes = StockFetcher.fetchQuotesOf(StockFetcher.effectiveCodes(cfg.stockCodes, cfg.interests))
        if (quotes.isEmpty()) return ""
        stockBriefing = quotes.joinToString("；", transform = StockLineFormatter)
        return stockBriefing
    }

    /**
     * Uses the default time zone; Calendar.MONTH is zero-based, hence +1, and zero padding keeps
     * keys fixed-width so equal days compare equal as strings.
     */
    private fun dayKey(wall: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = wall }
        return "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * Shared by every instance: lastGrabReaction is process-wide state read by snapshotOf, and the
     * label maps and form-only sets are constants.
     */
    companion object {
        /** 上次 AI 给出的拎起反应，下次提示里请它换一个。 */
        @Volatile var lastGrabReaction: String? = null

        /** 拎起时可选的反应。 */
        val GRAB_REACTION_LABELS = mapOf(
            "grabbed" to "挣扎", "angry" to "生气", "dazed" to "懵住", "panic" to "惊慌", "delight" to "开心地咯咯笑",
        )

        /** 各动作的中文名。 */
        val ACTION_LABELS = mapOf(
            "idle" to "待着", "walk_side" to "散步", "walk_front" to "散步", "walk_back" to "散步",
            "sleep" to "睡觉", "greet" to "打招呼", "happy" to "开心", "angry" to "生气", "shy" to "害羞",
            "think" to "思考", "look" to "张望", "stretch" to "伸懒腰", "eat" to "吃饭", "surprised" to "吓一跳",
            "dance" to "跳舞", "dance_spin" to "转圈跳舞", "dance_laugh" to "边跳边大笑", "swing" to "荡秋千",
            "hang_top" to "倒挂", "peek_face" to "探头做鬼脸", "peek_bottom" to "从下面探头", "sit_play" to "坐着玩玩偶",
            "hug_bear" to "抱小熊", "sit_kick" to "坐着踢腿", "lean_nap" to "靠着打盹", "pick" to "摘星星",
            "talk" to "说话", "listen" to "听", "grabbed" to "挣扎", "dazed" to "发懵", "panic" to "惊慌",
            "delight" to "咯咯笑", "push_walk" to "推图标", "lift_icon" to "搬图标", "lift_walk" to "搬图标",
            "shoe_smash" to "扔鞋",
        )

        /** 只在小形态（图标间）能做的动作。 */
        val ICON_ONLY_ACTIONS = setOf("push_walk", "lift_icon", "lift_walk", "sit_kick", "lean_nap", "shoe_smash")

        /** 只在大形态能做的动作。 */
        val BIG_ONLY_ACTIONS = setOf("swing", "hang_top", "peek_face", "peek_bottom", "pick")

        /**
         * 10:00 in minutes after midnight, compared with PetContext.minuteOfDay.
         */
        private const val NEWS_FROM_MINUTE = 10 * 60
        /**
         * Ten minutes between news attempts.
         */
        private const val NEWS_RETRY_MS = 10 * 60_000L
        /**
         * Thirty minutes between stock rounds.
         */
        private const val STOCK_ROUND_MS = 30 * 60_000L
    }
}
