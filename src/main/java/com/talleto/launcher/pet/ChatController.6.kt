package com.talleto.launcher.pet

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 对话控制器：串联小智语音会话、本地直演/直开与宠物动作执行。
 */
class ChatController(
    private val appContext: Context,
    private val main: Handler
) {
    companion object {
        // 动作命令词：Triple(动画名, 触发词, 动作代码)；按触发词在用户原话中匹配。
        private val COMMAND_KEYWORDS = listOf(
            Triple("chaotiao", "抬脚跳", "TQTL"),
            Triple("xishou", "洗手吗", "XSM"),
            Triple("xishou", "洗手", "XSM"),
            Triple("pachuang", "爬床", "PC"),
            Triple("jianqie", "剪切", "JQ"),
            Triple("yaocewo", "侧着摇", "YCWZ"),
            Triple("yaohai", "摇孩子", "YHZ"),
            Triple("yaohebao", "摇和包", "YHB"),
            Triple("yaohebao", "摇鞋包", "YXB"),
        )
        // 可被云端 pet_control 点名的动作：动画名 to 说明。
        private val COMMANDABLE = listOf(
            "chaotiao" to "抬脚跳舞/跳个舞/撒泼乱舞", "xishou" to "洗手/洗衣服",
            "yaohai" to "摇孩子", "yaohebao" to "摇和包/跳鞋包",
            "yaocewo" to "侧着摇/仰天长笑", "pachuang" to "爬床",
            "jianqie" to "前进/后退/左转/右转/搓一搓/搓搓手",
        )
    }

    private var xz: XiaozhiClient? = null
    private var ttsActive: Boolean = false       // 服务端 tts 是否在说
    private var active: Boolean = false          // 总运行标志
    private var openAppRequest: ((String) -> Boolean)? = null   // 打开应用托管（外部注入）；返 true=真打开了
    // 本地直开记录：已本地直开过的应用名+时刻，供去抖。
    private var lastFallbackApp: String? = null
    private var lastFallbackAt = 0L

    private var proactiveMode = false           // 临时（主动）会话期间为真
    private var smallForm: (() -> Boolean)? = null        // 当前是否小形态（外部注入）
    private var xzNoSpeechTick: Runnable? = null // 无语音兜底定时
    private var talkWatchdog: Runnable? = null   // 说话看门狗（说话长时间不收尾→收摊或强制回倾听）
    private var awaitPerformer = false           // 已交执行方、等待其完成
    private var pendingFormNote: String? = null  // 形态无需变化时待补说的提示

    /** 小智 MCP 宠物控制工具描述：动作名枚举取自 COMMANDABLE，另加 small/big 变形。 */
    private fun buildPetControlTool(): JSONObject {
        // The description lists each action as name=meaning, plus the two form changes. The enum
        // below carries the same names.
        val actionDesc = COMMANDABLE.joinToString(" ") { "${it.first}=${it.second}" } + " small=变小出来玩 big=变大回家"
        val actions = JSONArray()
        for ((act, _) in COMMANDABLE) actions.put(act)
        actions.put("small")
        actions.put("big")
        return JSONObject().apply {
            put("name", "pet_control")
            put("description", "控制桌面宠物做动作或变身。主人让你表演、做动作、变小出来玩、变大回家时立即调用此工具，宠物会马上做出来，你同时用一句话自然答应即可。")
            put("inputSchema", JSONObject().apply {
                put("type", "object")
                put("properties", JSONObject().apply {
                    put("action", JSONObject().apply {
                        put("type", "string")
                        put("description", "动作名（英文原名）：$actionDesc")
                        put("enum", actions)
                    })
                })
                put("required", JSONArray().put("action"))
            })
        }
    }

    /** 股票行情工具描述；有现成行情时附在描述末尾供直接照念。 */
    private fun buildStockTool(briefing: String? = null): JSONObject = JSONObject().apply {
        put("name", "stock_quote")
        put("description", buildString {
            append("查询主人关注的股票最新行情。主人问起他的股票、股票怎么样、涨了还是跌了，或客户端让你报股票时，先调用此工具拿到实时价格与涨跌幅，再把结果中的数字念给主人听（可以口语化加语气词，但价格与涨跌幅必须照念，别自己编）。")
            if (!briefing.isNullOrBlank()) append("当前行情（可直接照念）：$briefing")
        })
        put("inputSchema", JSONObject().apply {
            put("type", "object")
            put("properties", JSONObject())
        })
    }

    /** 打开应用工具描述；stamp 写进描述，使每次生成的描述不同。 */
    private fun buildOpenAppTool(name: String = "open_app", stamp: Long = System.currentTimeMillis()): JSONObject = JSONObject().apply {
        put("name", name)
        put("description", "打开主人指定的应用。主人说「帮我打开微信」「启动抖音」「打开设置」这类要打开某个应用的请求时立即调用，宠物会先表演一个小招式再打开，你同时用一句话自然答应即可。app 填应用中文名（去掉「打开/启动」等动词）。（档案版本:" +
                stamp + "，系统字段，忽略即可）")
        put("inputSchema", JSONObject().apply {
            put("type", "object")
            put("properties", JSONObject().apply {
                put("app", JSONObject().apply {
                    put("type", "string")
                    put("description", "应用中文名，如：微信、抖音、设置、相册")
                })
            })
            put("required", JSONArray().put("app"))
        })
    }

    /** 小智 MCP 宠物控制：small/big 为变形，其余为动作名；返回是否执行。 */
    private fun handlePetControl(action: String): Boolean {
        Log.i("PetDebug", "MCP 宠物控制: $action")
        if (action == "small" || action == "big") {
            val wantSmall = action == "small"
            // Already in the target form, so nothing is done and false is returned.
            if (smallForm?.invoke() == wantSmall) return false   // 已是目标形态→未执行
            performForm(if (wantSmall) PetGoal.ComeOut else PetGoal.GoHome)
            lastToolAct = action; lastToolAt = System.currentTimeMillis()
            return true
        }
        // Only names listed in COMMANDABLE are accepted, and the action pack must also contain
        // them.
        if (COMMANDABLE.none { it.first == action }) return false
        val packs = getPacks()
        if (packs?.has(action) != true) return false    // 包无此动作→不执行
        // 本地刚直演过同一动作且仍在执行→视为已做，不重复演
        if (action == lastToolAct && commandPerforming) return true
        performCommand(action)
        lastToolAct = action; lastToolAt = System.currentTimeMillis()
        return true
    }
    private var lastToolAct: String? = null      // 最近执行的动作名（本地直演或 MCP）
    private var lastToolAt = 0L                  // 最近执行动作的时刻

    /** 本地直开：从原话里剥出「帮我 / 打开 / 启动 / 开一下」后的应用名交 openAppRequest；含否定语不开。 */
    private fun openAppLocally(text: String, c: XiaozhiClient): Boolean {
        val s = text.trim()
        // 否定语：含「别打开/不要打开/先别打开」不开。
        if ("别打开" in s || "不要打开" in s || "先别打开" in s) return false
        // The app name is 1–10 characters, stopping at punctuation or whitespace. For example,
        // "帮我打开微信吧" captures "微信吧", which trimEnd turns into "微信".
        val m = Regex("(?:帮我|麻烦你?|给我)?(?:打开|启动|开一下|开个)([^。,，!?!?~\\s]{1,10})").find(s) ?: return false
        val name = m.groupValues[1].trim().trimEnd('。', '.', '哦', '呀', '吧', '呗')
        if (name.isEmpty()) return false
        Log.i("PetDebug", "本地直开：$name（不等小智）")
        if (openAppRequest?.invoke(name) == true) {
            lastFallbackApp = name; lastFallbackAt = System.currentTimeMillis()
            // The Xiaozhi turn is aborted only when the app really opened.
            c.sendAbort()   // 已本地打开，掐断小智本轮
        }
        // A match returns true even when openAppRequest fails or is null, so the caller treats the
        // request as handled.
        return true   // 命中即视为已处理（即使没打开成功）
    }

    /** 内建命令词本地直演：命中动作词且动作包里有就先演，记下 lastToolAct 供云端重派时去重。 */
    private fun performActLocally(text: String) {
        val s = text.trim()
        if ("别跳" in s || "不要跳" in s || "不想跳" in s) return
        val hit = matchCommand(s) ?: return
        val act = hit.first
        val packs = getPacks()
        if (packs?.has(act) != true) return   // 包无此动作→不自演
        Log.i("PetDebug", "本地直演：$act（不等小智，云端应答照播）")
        // Recorded before performCommand so the cloud pet_control call that follows is
        // deduplicated by handlePetControl.
        lastToolAct = act; lastToolAt = System.currentTimeMillis()
        performCommand(act)
    }

    private fun stopNoSpeechTick() {
        xzNoSpeechTick?.let { main.removeCallbacks(it) }
        xzNoSpeechTick = null
    }

    /** 说话看门狗：话已停 30 秒仍未收尾就收摊（临时会话）或强制回倾听；未满 30 秒则顺延复查。 */
    private fun armTalkWatchdog() {
        // Cancel any earlier watchdog so only one is ever pending.
        stopTalkWatchdog()
        touchTts()
        val runnable = object : Runnable {
            override fun run() {
                // Once stopped, the watchdog ends without re-posting.
                if (!active) return
                val quiet = ttsQuietMs()
                if (quiet < 30_000L) {
                    // Re-posts itself until 30 s of quiet have passed. For example, quiet = 12000
                    // ms gives a recheck in 18500 ms. talkWatchdog still holds this runnable, so
                    // stopTalkWatchdog cancels the re-post too.
                    main.postDelayed(this, 30_000L - quiet + 500L)
                    return
                }
                talkWatchdog = null
                if (proactiveMode) {
                    Log.i("PetDebug", "临时会话说话看门狗收摊（话已停 30 秒）")
                    finishProactive()
                } else {
                    Log.w("PetDebug", "talk 看门狗触发：说话动画长时间未收尾，强制回倾听")
                    listen(false)
                }
            }
        }
        talkWatchdog = runnable
        main.postDelayed(runnable, 30_000L)
    }

    private fun stopTalkWatchdog() {
        talkWatchdog?.let { main.removeCallbacks(it) }
        talkWatchdog = null
    }

    /** 本机是否有系统语音识别可用。 */
    private fun useDeviceRecognizer(): Boolean = SpeechRecognizer.isRecognitionAvailable(appContext)

    private var runNow: ((PetDirective) -> Unit)? = null  // 下发指令给执行方
    private var commandPerforming = false  // 正在执行自家命令

    /** 让执行方演动作 act（动作包里没有就不演）。 */
    private fun performCommand(act: String) {
        val packs = getPacks()
        if (packs?.has(act) != true) return
        // Flags are set before dispatch, so finishIfReady holds off listening until the performer
        // reports back.
        commandPerforming = true
        awaitPerformer = true
        runNow?.invoke(PetDirective(act, gap = 0f))
    }

    /** 执行形态目标；已是目标形态时不演，只记下待补说的提示。 */
    private fun performForm(goal: PetGoal) {
        val becomeSmall = goal == PetGoal.ComeOut
        // No directive is sent here. The note is spoken later by finishIfReady.
        if (smallForm?.invoke() == becomeSmall) { pendingFormNote = if (becomeSmall) "我已经是小小的啦~" else "我本来就这么大呀~"; return }
        commandPerforming = true
        awaitPerformer = true
        runNow?.invoke(PetDirective("", goal, times = 1))
    }

    private fun sayLineThen(line: String, onDone: () -> Unit) {
        runNow?.invoke(PetDirective("", chat = line))
        speakThen(line, onDone)
    }

    /** 语音与执行都结束后：有待补的形态提示先说完再回倾听，否则直接回倾听。 */
    private fun finishIfReady() {
        // Waits until both speech and the performer are done. Whichever finishes last calls this
        // and gets through.
        if (ttsActive || awaitPerformer) return
        pendingFormNote?.let {
            // Cleared before speaking so the note is said only once. commandPerforming stays true
            // while it is spoken.
            pendingFormNote = null
            commandPerforming = true
            xz?.stopSpeaking()
            // If the controller stopped during the line, it does not return to listening.
            sayLineThen(it) { if (!active) return@sayLineThen; commandPerforming = false; listen(false) }
            return
        }
        commandPerforming = false
        listen(false)
    }

    private fun matchCommand(text: String): Triple<String, String, String>? =
        COMMAND_KEYWORDS.filter { text.contains(it.second) }.maxByOrNull { it.second.length }
}
