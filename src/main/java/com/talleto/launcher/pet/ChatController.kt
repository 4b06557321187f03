package com.talleto.launcher.pet

import android.content.Context
import android.os.Handler
import android.speech.SpeechRecognizer
import java.io.File
import kotlinx.coroutines.CoroutineScope

// 聊天控制器：持有对话、打招呼、待机、语音与小智通道的状态。
class ChatController(
    private val scope: CoroutineScope,
    private val config: () -> PetAiConfig,
    private val brain: LocalRuleBrain,
    private val appContext: Context,
    private val main: Handler,
    private val helloDoneMark: File,
    private val namesDoneMark: File,
    private val teachDoneMark: File
) {
    private var xz: XiaozhiClient? = null
    private var awaitPerformer = false
    private var packsProvider: (() -> FramePackSet?)? = null
    private var packsArg: FramePackSet? = null        // 最新动作包
    internal var active = false

    private var tapAwaitSpeak = false
    private var commandPerforming = false   // 指令执行中
    private var lastFallbackAt = 0L
    private var lastFallbackApp: String? = null

    private var lastXzActivity = 0L    // 上次小智事件时刻
    private var lastTtsAt = 0L             // 上次 TTS 时刻
    private var lastToolAct: String? = null      // 最近一次执行的工具
    private var lastToolAt = 0L

    private var proactiveFromTap = false     // 这句 proactive 是点击触发的
    private var proactiveText: String? = null
    private var handlingUtterance = false
    private var speaking = false
    private var ttsActive = false
    private var recognizer: SpeechRecognizer? = null
    private var xzListening = false          // 小智通道：正在听写
    private var xzMicReadyFallback: Runnable? = null
    private var xzNoSpeechTick: Runnable? = null
    private var smallForm: (() -> Boolean)? = null   // 判当前是否小型态
    private var mcpEndpoint: McpEndpoint? = null
    private var endpointUrl: String? = null
    private var actionsPrompt: String? = null
    private var proactiveMode = false        // 主动模式
    private var proactiveHello = false       // 这句 proactive 是"首次见面打招呼"
    private var keepAlive: Runnable? = null  // 空闲心跳
    private var lastGreetTryAt = 0L          // 上次试着打招呼的时刻
    private var pendingFormNote: String? = null
    private var hostVisible: (() -> Boolean)? = null
    private var silenceCount = 0     // 连续无声计数

    private var proactiveBroadcastOnly = false
    // 首次见面打招呼序列：逐句等播完再放下一句
    private var helloSeq: List<String>? = null
    private var helloGreetAt = 0
    private var helloNamesAt = 0
    private var helloIdentityAt = 0
    private var helloStep = 0
    private var helloAdvance: Runnable? = null
    private var helloGreetSpoke = false     // 招呼句已播完
    private var greetPending = false                  // 招呼待办
    private var greetRetry: Runnable? = null          // 打招呼自动重试
    private var greetWatchdog: Runnable? = null       // 招呼待办超时
    private var openAppRequest: ((String) -> Boolean)? = null
    private var newsBriefing: (() -> String)? = null        // 新闻摘要
    private var stockBriefing: (() -> String)? = null           // 自选股简报
    private var stockQuoteNow: (() -> String)? = null           // 自选股实时行情
    private var say: ((String) -> Unit)? = null      // 本地直出一句
    private var needMicPermission: (() -> Unit)? = null  // 拿麦克风权限
    private var runNow: ((PetDirective) -> Unit)? = null // 执行指令
    private var speechTakeover: (() -> Unit)? = null
    private var speakDoneWaitingPerformer = false

    private var xzActivateAttempts = 0
    private var holdTick: Runnable? = null   // 待机 ticker(HOLD_TICK_MS 节奏)
    private var holdGen = 0                   // 待机窗口代际
    private var holdConnectingAt = 0L
    private var holdNextTryAt = 0L
    private var talkWatchdog: Runnable? = null

    /**
     * Private, so these values are visible only inside this class; every *_MS value is in
     * milliseconds.
     */
    private companion object {
        /**
         * 45000 ms is 45 seconds.
         */
        const val CONNECT_GRACE_MS = 45000L
        const val GREET_SENTENCE = "跟我打个招呼吧"
        /**
         * 90000 ms is 90 seconds, longer than the 45-second connect grace.
         */
        const val HOLD_OTA_RETRY_MS = 90000L
        /**
         * 25000 ms is a 25-second tick, so one 90-second retry spans about four ticks.
         */
        const val HOLD_TICK_MS = 25000L
        /**
         * 300000 ms is 5 minutes, over three times the 90-second retry.
         */
        const val HOLD_UNBOUND_RETRY_MS = 300000L
        const val IDENTITY_SENTENCE = "请记住你是我的专属桌面伴侣"
        /**
         * 30000 ms is 30 seconds.
         */
        const val TTS_QUIET_MS = 30000L
    }
}
