package com.talleto.launcher.pet

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray

class ChatController {
    private val config: () -> PetAiConfig
    private val brain: LocalRuleBrain
    private val main: Handler
    private val helloDoneMark: File
    private val namesDoneMark: File

    private var xz: XiaozhiClient? = null
    internal var active = false
    private var desktopHold = false
    var hostVisible: (() -> Boolean)? = null
    var openAppRequest: ((String) -> Boolean)? = null
    var runNow: ((PetDirective) -> Unit)? = null
    private var mcpEndpoint: McpEndpoint? = null
    private var lastFallbackApp: String? = null
    private var lastFallbackAt = 0L
    private var lastTtsAt = 0L
    private var proactiveMode = false
    private var proactiveBroadcastOnly = false
    private var proactiveFromTap = false
    private var tapAwaitSpeak = false
    private var proactiveHello = false
    /** 问候的多步序列（开场问候/改称呼后重教）。 */
    private var helloSeq = listOf<String>()
    /** 序列中让小智出声回应的那一段，其余段的回复静默。 */
    private var helloGreetAt = 0
    private var helloNamesAt = 0
    private var helloIdentityAt = 0
    private val teachDoneMark: File
    private var helloStep = 0
    private var helloAdvance: Runnable? = null
    private var helloGreetSpoke = false
    private var greetPending = false
    private var greetRetry: Runnable? = null
    private var greetWatchdog: Runnable? = null
    private var keepAlive: Runnable? = null
    private var holdTick: Runnable? = null
    private var proactiveText: String? = null
    private var endpointUrl: String? = null
    private var holdConnectingAt = 0L
    private var holdNextTryAt = 0L
    private var holdGen = 0

    /** 连接就绪后发出待说的话，没有就从问候序列第一段开始。 */
    private fun onProactiveReady() {
        if (!proactiveMode) return
        // -1 matches no step, so no pending advance from an earlier flow can fire.
        helloStep = -1
        armGreetWatchdog()
        val client = xz ?: return
        Thread { client.sendSilentBurst(900) }.start()
        val text = proactiveText
        if (text != null) {
            proactiveText = null
            client.sendUserText(text)
        } else {
            sendHelloStep(0)
        }
    }

    private fun proactiveSoundOn(): Boolean =
        if (proactiveHello || proactiveFromTap) config().xiaozhiChatSound
        else config().xiaozhiNewsSound

    /** 问候口令序列。 */
    private fun helloSteps(): List<String> = listOf(
        namesSentence(config().ownerTitle, config().petName),
        "请记住你是我的专属桌面伴侣",
        "跟我打个招呼吧"
    )

    /** 称呼最多取 4 个字，两个名字合计不超过 7 个字。 */
    private fun namesSentence(ownerTitle: String, petName: String): String {
        val title = ownerTitle.trim().ifEmpty { "主人" }
        // Same as take(4). A blank title falls back to the default first, so the title is never
        // empty.
        val owner = title.take(minOf(title.length, 4))
        val name = petName.trim().ifEmpty { "小雪" }
        // The pet name gets whatever is left of 7 characters after the owner title. Example: the
        // default "主人" uses 2, so the pet name keeps up to 5; a 4-character title leaves 3.
        val pet = name.take(minOf(name.length, 7 - owner.length))
        return "请记住我叫${owner}，你叫${pet}"
    }

    /** 改称呼后重新教一遍名字那一句。 */
    fun retellNames(petName: String, ownerTitle: String, packs: FramePackSet) {
        if (!config().xiaozhi) return
        // Never cut into a chat that is not proactive.
        if (active && !proactiveMode) return
        if (proactiveMode) abortProactive()
        Log.i("PetDebug", "改称呼后重教：${namesSentence(ownerTitle, petName)}")
        startHelloFlow(listOf(namesSentence(ownerTitle, petName)), false, packs)
    }

    // --------------------------------------------------------------------------------- session

    /** 发出问候序列的第 step 段；非问候段的回复静默，4 秒后自动进下一段。 */
    private fun sendHelloStep(step: Int) {
        val client = xz
        if (client == null) { abortProactive(); return }
        helloAdvance?.let { main.removeCallbacks(it) }; helloAdvance = null
        helloGreetSpoke = false
        // An index past the sequence, including any step of an empty sequence, ends the session.
        if (step !in helloSeq.indices) { finishProactive(); return }
        helloStep = step
        val text = helloSeq[step]
        val greet = step == helloGreetAt
        Log.i("PetDebug", "打招呼第${step + 1}/${helloSeq.size}段：$text")
        armGreetWatchdog()
        // Abort the reply to the previous step before sending the next one.
        if (step > 0) client.sendAbort()
        // Only the greeting step is heard. The other steps teach facts and their replies are
        // muted.
        client.suppressReplies(!greet)
        Thread { client.sendSilentBurst(900) }.start()
        client.sendUserText(text)
        if (step == helloNamesAt) markNamesDone()
        if (step == helloIdentityAt) markTeachDone()
        if (!greet) {
            // Keep the sequence as it was when this step was sent, so the end check does not use a
            // list replaced later.
            val seq = helloSeq
            helloAdvance = Runnable {
                helloAdvance = null
                // Advance only if this step is still current. onProactiveReady, finishProactive
                // and later sends move helloStep, which leaves a stale callback doing nothing.
                if (proactiveMode && helloStep == step) {
                    if (step + 1 < seq.size) sendHelloStep(step + 1) else finishProactive()
                }
            }.also { main.postDelayed(it, 4000) }
        }
    }

    private fun touchTts() { lastTtsAt = SystemClock.elapsedRealtime() }

    private fun resetTtsActivity() {
        lastTtsAt = 0L
        xz?.resetAudioAt()
    }

    /** 距最近一次语音活动的毫秒数；还没有过语音则为 -1。 */
    private fun ttsQuietMs(): Long {
        // Take the later of the local mark and the client's own audio time. 0 from both means no
        // audio yet.
        val last = maxOf(lastTtsAt, xz?.lastAudioAt() ?: 0L)
        return if (last <= 0L) -1 else SystemClock.elapsedRealtime() - last
    }

    /** 出过声后静默 30 秒、或一直没有声音满 45 秒，就结束临时会话。 */
    private fun armGreetWatchdog() {
        stopGreetWatchdog()
        val armedAt = SystemClock.elapsedRealtime()
        val dog = object : Runnable {
            override fun run() {
                if (!proactiveMode) { greetWatchdog = null; return }
                val quiet = ttsQuietMs()
                // Once audio has played, count from the last audio; until then, count from arming.
                // Example: audio 10 s ago gives 20 s left, so the next check is 20.5 s away.
                val elapsed = if (quiet >= 0L) quiet
                              else SystemClock.elapsedRealtime() - armedAt
                val done = if (quiet >= 0L) 30000L else 45000L
                val left = done - elapsed
                if (left > 0L) {
                    main.postDelayed(this, left + 500)
                    return
                }
                greetWatchdog = null
                Log.i("PetDebug", "临时会话看门狗收摊（${if (quiet >= 0L) "话已停 30 秒" else "连接超时"}）")
                finishProactive()
            }
        }
        greetWatchdog = dog
        main.postDelayed(dog, 5000)
    }

    private fun stopGreetWatchdog() {
        greetWatchdog?.let { main.removeCallbacks(it) }
        greetWatchdog = null
    }

    private fun markHelloDone() {
        if (!helloDoneMark.exists()) runCatching { helloDoneMark.writeText("1") }
    }

    private fun markNamesDone() {
        if (!namesDoneMark.exists()) runCatching { namesDoneMark.writeText("1") }
    }

    private fun markTeachDone() {
        if (!teachDoneMark.exists()) {
            runCatching { teachDoneMark.writeText("1") }
            Log.i("PetDebug", "身份句已发出（回桌只发问候段）")
        }
    }

    /** 结束临时会话并复位相关状态。 */
    private fun finishProactive() {
        stopGreetWatchdog(); stopTalkWatchdog()
        proactiveMode = false; proactiveHello = false; proactiveBroadcastOnly = false
        proactiveFromTap = false; tapAwaitSpeak = false; proactiveText = null
        helloStep = -1; helloSeq = emptyList(); helloGreetAt = -1
        helloAdvance?.let { main.removeCallbacks(it) }; helloAdvance = null
        greetRetry?.let { main.removeCallbacks(it) }; greetRetry = null
        active = false
        brain.setChatMode(false)
        brain.onChatExited?.invoke()
        // Three endings. With desktop hold, keep the connection and end the turn only. Once the
        // hello is done, close it. Otherwise keep it for 60 s so the hello can be retried.
        if (desktopHold) {
            // 桌面常驻：只结束本轮，连接保留
            stopKeepAlive()
            xz?.releaseTurn(shutdown = false)
        } else if (helloDoneMark.exists()) {
            stopKeepAlive()
            xz?.close()
        } else {
            // 问候还没完成：连接再留一分钟
            armKeepAlive()
        }
        runNow?.invoke(PetDirective("", PetGoal.WakeUp, priority = 1))
        // A greeting asked for during this session runs now, but only if the hello is still not
        // done and no chat took over.
        if (greetPending) { greetPending = false; if (!helloDoneMark.exists() && !active) startGreet(getPacks()) }
    }

    private fun armKeepAlive() {
        stopKeepAlive()
        keepAlive = Runnable { keepAlive = null; xz?.close() }.also { main.postDelayed(it, 60_000) }
    }

    private fun stopKeepAlive() {
        keepAlive?.let { main.removeCallbacks(it) }
        keepAlive = null
    }

    fun onHostForeground() {
        if (desktopHold) return
        if (!config().xiaozhi) return
        // Only an explicit false blocks. With no callback set, the host counts as visible.
        if (hostVisible?.invoke() == false) return
        desktopHold = true
        holdGen++; holdConnectingAt = 0L; holdNextTryAt = 0L
        stopKeepAlive()
        Log.i("PetDebug", "桌面常驻：开始保持连接")
        ensureEndpoint(); armHoldTick(); ensureHoldConnection()
    }

    fun onHostBackground() {
        if (!desktopHold) return
        stopHoldTick()
        desktopHold = false
        closeEndpoint(); holdGen++; holdConnectingAt = 0L
        Log.i("PetDebug", "桌面常驻：退出前台/关小智，断开连接")
        // A hello flow with no greeting step is left to finish on its own.
        if (proactiveMode && proactiveHello && helloGreetAt < 0) return
        if (proactiveMode) { abortProactive(); runNow?.invoke(PetDirective("", PetGoal.WakeUp, priority = 1)) }
        else if (active) exit(null)
        else xz?.close()
    }

    /** 每 25 秒检查一次：连接断了就补建，宿主不可见或关了小智就退出常驻。 */
    private fun armHoldTick() {
        stopHoldTick()
        val tick = object : Runnable {
            override fun run() {
                if (!desktopHold) { holdTick = null; return }
                if (hostVisible?.invoke() == false || !config().xiaozhi) {
                    // onHostBackground clears desktopHold and stops this tick, so it is not posted
                    // again.
                    onHostBackground(); return
                }
                if (xz == null || xz?.isConnected == false) {
                    Log.i("PetDebug", "桌面常驻：连接不在线，补建")
                    ensureHoldConnection()
                }
                main.postDelayed(this, 25_000)
            }
        }
        holdTick = tick
        main.postDelayed(tick, 25_000)
    }

    private fun stopHoldTick() {
        holdTick?.let { main.removeCallbacks(it) }
        holdTick = null
    }

    /** 按配置的地址建立 MCP 接入点，地址没变就沿用现有的。 */
    private fun ensureEndpoint() {
        val url = config().mcpEndpoint.trim()
        // An empty URL also tears down any existing endpoint.
        if (url.isEmpty()) { runCatching { mcpEndpoint?.close() }; mcpEndpoint = null; return }
        if (mcpEndpoint != null && endpointUrl == url) return
        runCatching { mcpEndpoint?.close() }
        endpointUrl = url
        // One timestamp per endpoint, so the tool list stays the same until the URL changes.
        val stamp = System.currentTimeMillis()
        mcpEndpoint = McpEndpoint(
            url,
            { JSONArray().put(buildOpenAppTool(stamp = stamp)) },
            { name, args ->
                val app = args?.optString("app").orEmpty().trim()
                Log.i("PetDebug", "MCP接入点 tools/call $name app=$app")
                // 在主线程上执行，最多等 3 秒
                var ok = false
                val latch = CountDownLatch(1)
                // `ok` is set on the main thread. If the 3 s wait times out, it is still false and
                // the call reports the app as not found.
                main.post {
                    ok = when (name) {
                        "open_app" -> {
                            // 6 秒内同一应用刚打开过，直接算成功
                            if (app == lastFallbackApp && System.currentTimeMillis() - lastFallbackAt < 6_000) true
                            else openAppRequest?.invoke(app) == true
                        }
                        else -> false
                    }
                    latch.countDown()
                }
                if (!latch.await(3, TimeUnit.SECONDS)) {
                    Log.w("PetDebug", "MCP接入点：主线程应答超时")
                }
                if (ok) "正在打开：$app" else "桌面上找不到「$app」这个应用"
            }
        ).also { it.connect() }
    }

    private fun closeEndpoint() {
        mcpEndpoint?.close()
        mcpEndpoint = null
    }

    fun refreshEndpoint() { if (desktopHold) ensureEndpoint() }

    private companion object
}
