package com.talleto.launcher.pet

import android.os.Handler
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatController(
    private val scope: CoroutineScope,
    private val config: () -> PetAiConfig,
    private val brain: LocalRuleBrain,
    private val main: Handler,
) {
    internal var active = false

    private var handlingUtterance = false
    internal var ttsActive = false

    private var speaking = false
    private var awaitPerformer = false
    private var commandPerforming = false

    /** 对话中点按文本已发出，等待对应表演。 */
    private var chatTapReact = false

    // ---- 主动发言 ----
    private var proactiveMode = false
    private var proactiveBroadcastOnly = false
    private var proactiveFromTap = false
    private var proactiveHello = false
    private var holdConnectingAt = 0L

    private var packsArg: FramePackSet? = null
    private var proactiveText: String? = null

    // ---- 看行情 ----
    internal var stockBriefing: (() -> String)? = null

    private var tapAwaitSpeak = false

    private var silenceCount = 0
    var runNow: ((PetDirective) -> Unit)? = null
    var say: ((String) -> Unit)? = null

    private var xz: XiaozhiClient? = null

    /** 首次见面：请自定义 AI 生成一句招呼；有回复才标记已打招呼并播放（有 greet 帧包则带 greet 动作）。 */
    private fun greetViaCustomAi(packs: FramePackSet?) {
        packsArg = packs
        proactiveMode = true
        proactiveHello = true
        brain.setChatMode(true)
        val title = config().ownerTitle.trim()
        // A blank owner title falls back to 主人.
        val prompt = "这是我们第一次见面。请用你的口吻跟主人打个招呼，就说一句：「你好，" +
            (if (title.isEmpty()) "主人" else title) + "，我是你的专属桌面伴侣。」"
        scope.launch(Dispatchers.IO) {
            val reply = askChat(prompt)
            main.post {
                // The reply is used only if the greeting is still pending and no chat has opened
                // meanwhile. Otherwise it is dropped and the hello is not marked done.
                if (proactiveMode && !active) {
                    proactiveMode = false
                    brain.setChatMode(false)
                    val said = reply?.say?.trim()
                    if (!said.isNullOrBlank()) {
                        markHelloDone()
                        runNow?.invoke(
                            PetDirective(action = if (packs?.has("greet") == true) "greet" else "", say = said)
                        )
                    } else {
                        Log.w("PetDebug", "打招呼放弃：自定义AI无回复（下次回桌再试）")
                    }
                }
            }
        }
    }

    /** 宠物主动说一句（经小智）；已在主动发言或对话中则拒绝并返回 false。 */
    fun speakOnce(text: String): Boolean =
        speakOnce(text, broadcast = false, preemptTap = false, fromTap = false)

    fun broadcastOnce(text: String): Boolean {
        // While the gate suppresses greetings, broadcasts are refused before any state changes.
        if (OneTapGreetGate.suppress) return false
        return speakOnce(text, broadcast = true, preemptTap = false, fromTap = false)
    }

    /**
     * preemptTap：点按触发的主动发言可抢占当前一轮；未连上时只替换待说台词。
     */
    private fun speakOnce(text: String, broadcast: Boolean, preemptTap: Boolean = false, fromTap: Boolean = false): Boolean {
        if (preemptTap) {
            val xz = xz
            if (xz != null && !xz.isConnected) {
                proactiveText = text
                return true
            }
            // Stopping both watchdogs and releasing the current turn lets the tap line take over
            // the turn already in progress.
            stopGreetWatchdog(); stopTalkWatchdog()
            tapAwaitSpeak = true
            ttsActive = false
            xz?.releaseTurn(true)
        } else if (proactiveMode || active) return false
        // Only turns started from a tap can later be preempted by another tap.
        proactiveFromTap = fromTap || preemptTap
        stopKeepAlive()
        resetTtsActivity()
        proactiveMode = true
        proactiveHello = false
        proactiveBroadcastOnly = broadcast
        proactiveText = text
        // A proactive turn also sets active, so callers tell a real chat apart by checking active
        // && !proactiveMode.
        active = true
        silenceCount = 0
        brain.setChatMode(true)
        startProactiveConnect()
        return true
    }

    /**
     * 点按部位 → 拼台词喂小智。只在开启小智且开启聊天声音时生效，否则返回 false 让调用方走本地兜底。
     * act：tap_head/tap_chest_kiss/tap_chest_angry/tap_leg_kick/tap_leg_shy/tap_belly。
     * @param wasDoing 按下时宠物正在做的动作；能识别时在台词前拼上前提并改用精简台词。
     */
    fun tapRegionSpeak(act: String, region: PetBodyRegion?, wasDoing: String = ""): Boolean {
        val cfg = config()
        if (!cfg.xiaozhi || !cfg.xiaozhiChatSound) return false
        val localText = when (act) {
            "tap_head"       -> "我摸了摸你的头"
            "tap_chest_kiss" -> "我戳了你的胸，你要表演害羞"
            "tap_chest_angry"-> "我戳了你的胸，你要表演生气"
            "tap_leg_kick"   -> "我碰了你的腿，你要表演生气"
            "tap_leg_shy"    -> "我碰了你的腿，你害羞地撒娇"
            "tap_belly"      -> "我戳了戳你的肚子，好痒"
            else             -> when (region) {
                PetBodyRegion.HEAD     -> "我摸了摸你的头"
                PetBodyRegion.CHEST    -> "我戳了戳你的胸口"
                PetBodyRegion.BELLY    -> "我戳了戳你的肚子"
                PetBodyRegion.LEGS     -> "我戳了戳你的腿"
                else                   -> "我戳了戳你"
            }
        }
        val premise = doingPremise(wasDoing)
        // The premise is added only for a recognized wasDoing. For example, "sleep" with
        // "tap_belly" gives "你在睡觉，我戳了戳你的肚子好痒".
        val text = if (premise != null) "$premise，" + compactTapPrompt(act, region) else localText
        // 对话中：直接在已连接的小智会话里发送点按文本。
        if (active && !proactiveMode) return chatTapSpeak(text)
        // 主动发言期间：只有点按发起的那一轮才可被抢占。
        if (proactiveMode) return if (proactiveFromTap) speakOnce(text, broadcast = false, preemptTap = true, fromTap = true) else false
        return speakOnce(text, broadcast = false, preemptTap = false, fromTap = true)
    }

    /** 正在做的动作 → 简短前提；未覆盖的动作返回 null，沿用原台词。 */
    private fun doingPremise(action: String): String? = when (action) {
        "push_walk" -> "你在搬图标"
        "eat" -> "你在吃饭"
        "pick" -> "你在摘星星"
        "talk" -> "你在说话"
        "angry" -> "你在生气"
        "dance" -> "你在跳舞"
        "dazed", "panic" -> "你被拎着"
        "sleep" -> "你在睡觉"
        "lift_icon" -> "你在搬图标"
        "lift_walk" -> "你在搬图标"
        "grabbed" -> "你被拎着"
        "hug_bear" -> "你抱着小熊"
        "dance_laugh" -> "你在跳舞"
        "sit_kick" -> "你在踢腿"
        "sit_play" -> "你在玩玩偶"
        "walk_front", "walk_back", "walk_side" -> "你在散步"
        "delight" -> "你被拎着"
        "lean_nap" -> "你在打盹"
        "dance_spin" -> "你在跳舞"
        else -> null
    }

    private fun compactTapPrompt(act: String, region: PetBodyRegion?): String = when (act) {
        "tap_chest_kiss" -> "我戳了你的胸你要害羞"
        "tap_head" -> "我摸了摸你的头"
        "tap_chest_angry" -> "我戳了你的胸你要生气"
        "tap_leg_kick" -> "我碰了你的腿你要生气"
        "tap_leg_shy" -> "我碰了你的腿你要害羞"
        "tap_belly" -> "我戳了戳你的肚子好痒"
        else -> when (region) {
            PetBodyRegion.CHEST -> "我戳了戳你的胸口"
            PetBodyRegion.BELLY -> "我戳了戳你的肚子"
            PetBodyRegion.LEGS -> "我戳了戳你的腿"
            PetBodyRegion.HEAD -> "我摸了摸你的头"
            else -> "我戳了戳你"
        }
    }

    /**
     * 对话中的反应：把文本作为用户输入直接发给已连接的小智。
     * 正在处理、表演或说话时拒绝并返回 false。
     * perfWaits 为 true 时标记 chatTapReact，等待对应表演。
     */
    private fun chatTapSpeak(prompt: String, perfWaits: Boolean = true): Boolean {
        // A tap line is refused whenever any part of a turn is still running, so it never
        // interrupts an utterance, performance or TTS.
        if (handlingUtterance || commandPerforming || awaitPerformer || speaking || ttsActive) return false
        val xz = xz ?: return false
        if (!xz.isConnected) return false
        // perfWaits decides whether an upcoming performance is awaited for this line.
        if (perfWaits) chatTapReact = true
        Log.i("PetDebug", "对话中部位回应：$prompt")
        xz.sendUserText(prompt)
        return true
    }

    /** 被拎起的反应 → 拼台词喂小智；未开启声音或被拒绝时返回 false 让调用方兜底。 */
    fun grabSpeak(act: String): Boolean {
        val cfg = config()
        if (!cfg.xiaozhi || !cfg.xiaozhiChatSound) return false
        val text = when (act) {
            "grabbed" -> "我把你拎了起来，你要表演挣扎"
            "angry" -> "我把你拎了起来，你要表演生气"
            "dazed" -> "我把你拎了起来，你吓得懵住了"
            "panic" -> "我把你拎到了半空，你要表演惊慌"
            "delight" -> "我把你拎了起来，你开心地咯咯笑"
            else -> "我把你拎了起来"
        }
        // Grab lines inside a chat do not set chatTapReact.
        if (active && !proactiveMode) return chatTapSpeak(text, perfWaits = false)
        if (proactiveMode) return if (proactiveFromTap) speakOnce(text, broadcast = false, preemptTap = true, fromTap = true) else false
        return speakOnce(text, broadcast = false, preemptTap = false, fromTap = true)
    }

    /** 从睡眠中被吵醒 → 拼台词喂小智；未开启声音或被拒绝时返回 false 让调用方兜底。 */
    fun wakeSpeak(act: String): Boolean {
        val cfg = config()
        if (!cfg.xiaozhi || !cfg.xiaozhiChatSound) return false
        val text = when (act) {
            "angry" -> "我把熟睡的你吵醒了，你很生气"
            else -> "我把熟睡的你吵醒了，你很开心"
        }
        if (active && !proactiveMode) return chatTapSpeak(text, perfWaits = true)
        if (proactiveMode) return if (proactiveFromTap) speakOnce(text, broadcast = false, preemptTap = true, fromTap = true) else false
        return speakOnce(text, broadcast = false, preemptTap = false, fromTap = true)
    }

    /** 转达他人发来的心情（发送者名取前 5 个字）；未开启声音或被拒绝时返回 false 让调用方兜底。 */
    fun moodRelaySpeak(who: String, label: String): Boolean {
        val cfg = config()
        if (!cfg.xiaozhi || !cfg.xiaozhiChatSound) return false
        // The name is trimmed and then cut to 5 characters, so a 7-character name keeps only its
        // first 5.
        val text = "${who.trim().take(5)}发来${label}，替TA转达"
        if (active && !proactiveMode) return chatTapSpeak(text, perfWaits = false)
        if (proactiveMode) return if (proactiveFromTap) speakOnce(text, broadcast = false, preemptTap = true, fromTap = true) else false
        return speakOnce(text, broadcast = false, preemptTap = false, fromTap = true)
    }


    // ===== 主动发言：复用已有连接，或 OTA 后重新连接 =====

    private fun startProactiveConnect() {
        val xz = getXz()
        // Sound, owner note and stock tool are set before the branch, so both the reused and the
        // fresh connection get them.
        xz.soundEnabled = proactiveSoundOn()
        xz.mcpOwnerNote = buildOwnerNote()
        // 仅播报模式下附带行情简报
        xz.mcpStockTool = buildStockTool(if (proactiveBroadcastOnly) stockBriefing?.invoke() else null)

        // While the client is recovering this returns without connecting, and proactiveMode and
        // active stay set.
        if (xz.isRecovering) return
        // Broadcast-only turns never reuse the open connection; they always close it and redo OTA.
        if (xz.isConnected && !proactiveBroadcastOnly) {
            Log.i("PetDebug", "复用常驻连接发言（省去 OTA+握手）")
            xz.resetTurnFlags()
            onProactiveReady()
            return
        }
        // A nonzero holdConnectingAt means a connect is already pending. Broadcasts ignore it and
        // restart.
        if (holdConnectingAt > 0 && !proactiveBroadcastOnly) return // 已在连接中
        xz.close()
        xz.fetchOta(config().xiaozhiOta) { result ->
            main.post {
                // An OTA result that arrives after the proactive turn has ended is dropped.
                if (!proactiveMode) return@post
                // A non-null activation counts as not yet bound, so the turn is aborted just like
                // a failed OTA.
                if (result == null || result.activation != null) {
                    Log.i("PetDebug", "主动发言放弃：OTA失败或未绑定（等下次再试）")
                    abortProactive()
                    return@post
                }
                xz.connect(result)
            }
        }
    }

}
