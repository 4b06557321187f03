package com.talleto.launcher.pet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Chat session lifecycle: entering and leaving chat, checking availability,
// the performer hand-off and the listening path.
class ChatController(
    context: Context,
    private val scope: CoroutineScope,
    private val config: () -> PetAiConfig,
    private val brain: LocalRuleBrain
) {
    companion object {
        private const val TAG = "PetDebug"

        private val COMMANDABLE = emptyList<Pair<String, String>>()
    }

    private val appContext = context.applicationContext

    /**
     * Delayed callbacks go through this handler so intoChat can cancel them.
     */
    private val main = Handler(Looper.getMainLooper())

    private val helloDoneMark = File(context.filesDir, "xz_hello_sent")
    private val namesDoneMark = File(context.filesDir, "xz_names_sent")

    private val teachDoneMark = File(context.filesDir, "xz_teach_sent")

    private var ttsActive = false

    private var speaking = false
    private var xzListening = false
    private var xzActivateAttempts = 0

    private var commandPerforming = false

    internal var active = false
    private var awaitPerformer = false

    private var handlingUtterance = false

    private var proactiveMode = false
    private var proactiveText: String? = null

    private var proactiveHello = false

    private var proactiveBroadcastOnly = false

    private var proactiveFromTap = false

    private var tapAwaitSpeak = false

    private var packsArg: FramePackSet? = null

    private var speakDoneWaitingPerformer = false

    private var chatTapReact = false

    private var silenceCount = 0

    private var helloSeq: List<String> = emptyList()

    private var helloStep = -1
    private var helloGreetAt = -1
    private var helloAdvance: Runnable? = null

    private var helloNamesAt = -1
    private var helloIdentityAt = -1
    private var endpointUrl = ""

    private var actionsPrompt = ""
    private var pendingFormNote: String? = null
    var runNow: ((PetDirective) -> Unit)? = null

    private var greetRetry: Runnable? = null

    var openAppRequest: ((String) -> Boolean)? = null

    var speechTakeover: (() -> Unit)? = null

    var needMicPermission: (() -> Unit)? = null

    var say: ((String) -> Unit)? = null

    var smallForm: (() -> Boolean)? = null

    var stockBriefing: (() -> String)? = null

    var newsBriefing: (() -> String)? = null

    var stockQuoteNow: (() -> String)? = null

    var hostVisible: (() -> Boolean)? = null

    private var packsProvider: (() -> FramePackSet)? = null

    /**
     * A provider, once set, overrides the packs captured in requestChat.
     */
    private val activePacks: FramePackSet?
        get() = packsProvider?.invoke() ?: packsArg

    internal fun setPacksProvider(provider: () -> FramePackSet) {
        packsProvider = provider
    }

    /**
     * Xiaozhi mode needs no url or key. Otherwise chat needs to be enabled with a non-blank url
     * and key.
     */
    fun available(): Boolean {
        val config = config()
        if (config.xiaozhi) return true
        return config.enabled && config.url.isNotBlank() && config.key.isNotBlank()
    }

    private fun useXiaozhi(): Boolean = config().xiaozhi

    /**
     * Refused when unavailable, already active, or held by a proactive session. Without mic
     * permission it requests it, explains why and returns false.
     */
    fun requestChat(ctx: PetContext): Boolean {
        if (!available() || active) return false
        if (proactiveMode) return false
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needMicPermission?.invoke()
            runNow?.invoke(PetDirective("", null, "想跟我聊天，先给我麦克风权限哦~"))
            return false
        }
        packsArg = ctx.packs
        // Only entries whose animation exists in the current packs are offered, joined with "、".
        actionsPrompt = COMMANDABLE
            .filter { (ctx.packs?.has(it.first) == true) }
            .joinToString("、") { it.second }
        intoChat()
        return true
    }

    private var xz: XiaozhiClient? = null

    /**
     * Clear every proactive and hello state and cancel pending main-thread callbacks before
     * setting active. Otherwise a queued hello step or greet retry could fire into the chat.
     */
    private fun intoChat() {
        stopGreetWatchdog()
        stopTalkWatchdog()
        stopKeepAlive()
        proactiveMode = false
        proactiveHello = false
        proactiveBroadcastOnly = false
        proactiveFromTap = false
        tapAwaitSpeak = false
        proactiveText = null
        helloStep = -1
        helloSeq = emptyList()
        helloGreetAt = -1
        helloAdvance?.let { main.removeCallbacks(it) }
        helloAdvance = null
        greetRetry?.let { main.removeCallbacks(it) }
        greetRetry = null
        xz?.releaseTurn(false)

        active = true
        silenceCount = 0
        brain.chatMode = true

        listen(first = true)
    }

    fun exitIfChatting(): Boolean {
        // Proactive sessions are not ended here.
        if (!active || proactiveMode) return false
        exit("嗯，先这样~")
        return true
    }

    /**
     * True only while a proactive session holds active.
     */
    fun sessionBusy(): Boolean = active && proactiveMode

    fun chatOngoing(): Boolean = active

    /**
     * The order matters: proactive sessions only restore the talk loop. In chat, nothing resumes
     * while TTS is still running. Xiaozhi goes to finishIfReady. The device path listens again
     * only if speech already finished and was waiting on the performer.
     */
    fun onPerformerDone() {
        awaitPerformer = false
        if (proactiveMode) {
            if (proactiveFromTap && ttsActive) {
                val p = activePacks
                if (p?.has("talk") == true) {
                    runNow?.invoke(PetDirective("talk", null, null, 9999f))
                    armTalkWatchdog()
                }
            }
            return
        }
        if (chatTapReact) {
            chatTapReact = false

            if (ttsActive) {
                val p = activePacks
                if (p?.has("talk") == true) {
                    runNow?.invoke(PetDirective("talk", null, null, 9999f))
                    armTalkWatchdog()
                }
            }
        }
        when {
            ttsActive -> Unit
            useXiaozhi() -> finishIfReady()
            speakDoneWaitingPerformer -> {
                speakDoneWaitingPerformer = false
                listen(first = false)
            }
        }
    }

    /**
     * Reset every per-turn flag so leftovers from the previous turn can't block or skew this one.
     * Does nothing once chat has exited.
     */
    private fun listen(first: Boolean) {
        if (!active) return

        awaitPerformer = false
        handlingUtterance = false
        commandPerforming = false
        ttsActive = false
        chatTapReact = false
        speakDoneWaitingPerformer = false
        pendingFormNote = null
        stopTalkWatchdog()
        resetTtsActivity()
        speaking = false

        // Prefer listen, then think, then greet. An empty name means no animation.
        val anim = when {
            activePacks?.has("listen") == true -> "listen"
            activePacks?.has("think") == true -> "think"
            activePacks?.has("greet") == true -> "greet"
            else -> ""
        }

        if (useXiaozhi()) {
            Log.i(TAG, "listen 路径=小智 ota=${config().xiaozhiOta}")
            startXiaozhi(first)
        } else {
            if (useDeviceRecognizer()) {
                Log.i(TAG, "listen 路径=系统识别")
                runNow?.invoke(PetDirective(anim, null, if (first) "你说吧~" else null, 9999f))
                startRecognition()
            } else {
                exit("语音识别没接入：去宠物设置开启「接入小智语音识别」哦")
            }
        }
    }

    private fun listenAnim(): String = when {
        activePacks?.has("listen") == true -> "listen"
        activePacks?.has("think") == true -> "think"
        activePacks?.has("greet") == true -> "greet"
        else -> ""
    }

    private fun startXiaozhi(first: Boolean) {
        val xz = getXz()
        xz.soundEnabled = config().xiaozhiChatSound
        xz.mcpOwnerNote = buildOwnerNote()
        // A recovery is already reconnecting, so starting a second connection here would race it.
        if (xz.isRecovering) return
        if (xz.isConnected) {
            xzActivateAttempts = 0
            onXiaozhiReady()
            return
        }
        // Drop any stale connection before fetching fresh OTA data and connecting again.
        xz.close()
        xz.fetchOta(config().xiaozhiOta) { result ->
            main.post {
                if (!active) return@post
                if (result == null) {
                    exit("连不上小智服务，检查一下网络~")
                    return@post
                }
                if (result.activation != null) {
                    // Device not bound yet: show the code and poll again, giving up after 12 tries
                    xzActivateAttempts++
                    if (xzActivateAttempts > 12) {
                        exit("激活等超时了，稍后再双击我重试一次~")
                        return@post
                    }
                    // Stop listening and speaking while the activation code is shown, so nothing
                    // talks over it.
                    xzListening = false
                    stopNoSpeechTick()
                    xz.stopSpeaking()
                    runNow?.invoke(PetDirective("", null,
                        "激活码 ${result.activation}：请到 xiaozhi.me 控制台输入这个码绑定我（${xzActivateAttempts}/12）"))
                    // Re-poll after 15 s, but only if chat is still active. With the 12-try cap
                    // that is about 3 minutes before giving up.
                    main.postDelayed({ if (active) startXiaozhi(false) }, 15000L)
                    return@post
                }
                xz.connect(result)
            }
        }
    }
}
