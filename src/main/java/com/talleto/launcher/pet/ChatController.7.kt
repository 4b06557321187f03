package com.talleto.launcher.pet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file is one slice of the ChatController class: the form-command matching,
// the reply handling, the exit path and the remote chat request. Members used here
// that live in other slices of the class are listed below, one signature per line:
//   companion object: FORM_KEYWORDS_SMALL: List<String>, FORM_KEYWORDS_BIG: List<String>
//   private fun getPacks(): FramePackSet?
//   private fun listen(first: Boolean)
//   private fun stopGreetWatchdog()
//   private fun stopNoSpeechTick()
//   private fun stopTalkWatchdog()
//   private fun parseReply(content: String): ChatReply?
//   private fun chatPrompt(petName: String, ownerTitle: String, actions: String?, formNote: String): String
//   private data class ChatReply
class ChatController(
    private val scope: CoroutineScope,
    private val config: () -> PetAiConfig,
    private val brain: LocalRuleBrain,
    private val appContext: Context,
    private val main: Handler,
) {
    private var active = false
    var runNow: ((PetDirective) -> Unit)? = null
    // 有表演者在演：台词播完后要等它演完再开听。
    private var awaitPerformer = false
    private var proactiveMode = false
    private var ttsActive = false
    private var commandPerforming = false


    private var xz: XiaozhiClient? = null

    private var smallForm: (() -> Boolean)? = null
    private var xzListening = false
    private var speaking = false
    private var handlingUtterance = false
    // 连续静默计数：第一次温柔催、第二次自动送小爱走。
    private var silenceCount = 0
    private var recognizer: SpeechRecognizer? = null
    private var xzMicReadyFallback: Runnable? = null

    private var pendingFormNote: String? = null
    private var actionsPrompt: String? = null

    // 台词已播完、正在等表演者演完。
    private var speakDoneWaitingPerformer = false
    private var desktopHold = false


    private fun matchFormCommand(text: String): Pair<PetGoal, String>? {
        val small = FORM_KEYWORDS_SMALL.filter { it in text }.maxByOrNull { it.length }
        val big = FORM_KEYWORDS_BIG.filter { it in text }.maxByOrNull { it.length }
        if (small == null && big == null) return null
        // Ties go to ComeOut, because big must be strictly longer to win. For example, keywords of
        // length 2 and 2 give ComeOut, and 3 against 2 gives the longer one's goal.
        return when {   // 都命中取“最长关键词”=最具体的意图
            big != null && (small == null || big.length > small.length) -> PetGoal.GoHome to big
            small != null -> PetGoal.ComeOut to small
            else -> null
        }
    }

    private fun startRecognition() {
        // SpeechRecognizer must be used from the main thread. active is checked again here because
        // exit may run before the post executes.
        main.post {
            if (!active) return@post

            // The previous recognizer is destroyed before a new one replaces it, so only one
            // listener stays live.
            recognizer?.destroy()
            recognizer = SpeechRecognizer.createSpeechRecognizer(appContext)
            recognizer?.setRecognitionListener(object : RecognitionListener {
                override fun onPartialResults(p: Bundle?) {
                    // 首包即点头，表示在听。
                    if (xzListening && !speaking) runNow?.invoke(PetDirective("", null, null))
                }
                override fun onResults(r: Bundle?) {
                    if (!active) return
                    val text = r?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    // An empty result is treated as nothing heard and just reopens the mic. It
                    // does not count toward silenceCount.
                    if (text.isNotBlank()) onHeard(text) else listen(false)
                }
                // 识别出错时重新开麦，不让小爱停在等听状态。
                override fun onError(err: Int) { if (active) listen(false) }
                override fun onReadyForSpeech(p: Bundle?) { }
                override fun onBeginningOfSpeech() { }
                override fun onRmsChanged(rms: Float) { }
                override fun onBufferReceived(b: ByteArray?) { }
                override fun onEndOfSpeech() { }
                override fun onEvent(type: Int, params: Bundle?) { }
            })

            recognizer?.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                }
            )
        }
    }

    private fun onSilence() {
        // 防打扰卡住：累计两次没人跟话→自动送小爱走。
        if (++silenceCount >= 2) { exit("呼~那我去忙啦"); return }
        // 第一次静默：温柔催一句，再继续听。
        runNow?.invoke(PetDirective("", null, "…你说呀~"))
        listen(false)
    }
    private fun onHeard(text: String) {
        // Any heard speech resets the silence count, so only two silences in a row end the chat.
        silenceCount = 0
        handlingUtterance = true
        stopNoSpeechTick()
        xz?.stopSpeaking()    // 用户一开口就停下自己的播放
        runNow?.invoke(PetDirective("", null, "让我想想…"))

        scope.launch(Dispatchers.IO) {
            val reply = askChat(text)
            main.post {
                if (!active) return@post
                // handlingUtterance is cleared only on failure here. The success path leaves it to
                // onReply's flow.
                if (reply == null) {
                    handlingUtterance = false
                    runNow?.invoke(PetDirective("", null, "哎呀，卡壳了…再问一次"))
                    listen(false)
                    return@post
                }
                onReply(reply)
            }
        }
    }

    // 把一轮回复（台词/动作/形态切换）交给桌面角色演出，再决定何时继续听。

    private fun onReply(reply: ChatReply) {
        val say = reply.say
        val bubble = say.takeIf { it.isNotBlank() }   // 空串=沉默，无气泡

        // 本轮 action=small/big：已是目标形态就清掉 action，只说台词；否则切换形态。
        val reply2 = if (reply.action == "small") {
            if (smallForm?.invoke() == true) reply.copy(action = "") else reply
        } else if (reply.action == "big") {
            if (smallForm?.invoke() == false) reply.copy(action = "") else reply
        } else reply
        val becomePkg = when (reply2.action) {
            "small" -> PetGoal.ComeOut; "big" -> PetGoal.GoHome; else -> null
        }
        val actionPlayable = reply2.action.isNotBlank() && getPacks()?.has(reply2.action) == true
        // An action that no pack can play is shown as shyness instead of being dropped.
        val shouldShy = reply2.shy || (reply2.action.isNotBlank() && !actionPlayable)
        if (becomePkg != null) {
            awaitPerformer = true
            runNow?.invoke(PetDirective("", becomePkg, bubble, mood = 1))
        } else if (actionPlayable) {
            awaitPerformer = true
            runNow?.invoke(PetDirective(reply2.action, null, bubble, 0f))
        } else if (shouldShy && getPacks()?.has("shy") == true) {
            // 害羞：不会的动作或要求害羞时播 shy。
            awaitPerformer = true
            runNow?.invoke(PetDirective("shy", null, bubble ?: "呜…这个我不会啦", 0f))
        } else {
            val greet = if (getPacks()?.has("greet") == true) "greet" else ""
            runNow?.invoke(PetDirective(greet, null, bubble, 4f))
        }

        // 说话播完再听下一句；有表演者时等它演完再开听。
        val text = reply2.say.ifBlank { "嗯哼。" }
        speakThen(text) {
            if (active) {
                // The performer's completion path is expected to check this flag and start
                // listening.
                if (awaitPerformer) speakDoneWaitingPerformer = true   // 等表演者演完再开听
                else listen(false)
            }
        }
    }

    private fun exit(line: String?) {
        // Clearing active first makes every pending main-thread callback (speakThen, recognizer
        // results, the reply post in onHeard) return without acting.
        active = false
        brain.setChatMode(false)
        proactiveMode = false
        stopGreetWatchdog()
        awaitPerformer = false
        handlingUtterance = false
        commandPerforming = false
        ttsActive = false
        speakDoneWaitingPerformer = false

        pendingFormNote = null

        brain.onChatExited?.invoke()
        stopTalkWatchdog()
        speaking = false
        xzListening = false
        stopNoSpeechTick()
        xzMicReadyFallback?.let { main.removeCallbacks(it) }; xzMicReadyFallback = null
        // While the desktop holds the client, only this turn is released. Otherwise the client is
        // closed.
        if (desktopHold) xz?.releaseTurn(true) else xz?.close()
        // The recognizer is destroyed on the main thread, where it was created.
        main.post {
            recognizer?.destroy()
            recognizer = null
        }

        if (!line.isNullOrBlank()) runNow?.invoke(PetDirective("", PetGoal.WakeUp, line, mood = 1))
        else runNow?.invoke(PetDirective("", PetGoal.WakeUp, mood = 1))
    }

    private fun speakThen(text: String, onDone: () -> Unit) {
        speaking = true
        // Speech time is estimated rather than measured: 320 ms per character plus 2000 ms, so a
        // 10-character line waits 5200 ms. If the chat has ended by then, speaking stays true and
        // onDone never runs.
        val ms = (text.length * 320f + 2000f).toLong()
        main.postDelayed({
            if (active) {
                speaking = false
                onDone()
            }
        }, ms)
    }

    /**
     * Returns null for a missing url or key, a non-2xx status, or any exception. The caller then
     * shows the retry line and listens again. This runs off the main thread.
     */
    private fun askChat(userText: String): ChatReply? {
        val cfg = config()
        if (cfg.url.isBlank() || cfg.key.isBlank()) return null

        return try {
            val smallNow = smallForm?.invoke() == true
            val formNote = if (smallNow) "她现在是小小的形态（在桌面图标间玩耍）"
                           else "她现在是大形态（站在桌面上）"
            val intro = cfg.ownerIntro.trim().takeIf { it.isNotEmpty() }

            val memBlock = if (intro == null) "" else "用户的自我介绍：${intro}。\n"

            val messages = JSONArray()
                .put(JSONObject().put("role", "system")
                    .put("content", memBlock + chatPrompt(cfg.petName, cfg.ownerTitle, actionsPrompt, formNote)))
                .put(JSONObject().put("role", "user").put("content", userText))
            val payload = JSONObject()
                .put("model", cfg.model).put("messages", messages)
                .put("temperature", 0.9).put("max_tokens", 200)

            val conn = (URL(cfg.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect waits up to 8 s and read up to 12 s, so one turn can stall for about 20
                // s before the retry line appears.
                connectTimeout = 8000; readTimeout = 12000
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${cfg.key}")
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, which gives an empty body for the log.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { stream -> BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() } }.orEmpty()
            conn.disconnect()
            if (code !in 200..299) { Log.w("PetDebug", "对话请求失败 code=$code ${body.take(120)}"); return null }
            // Only the first choice's message content is parsed. A body without that shape throws
            // and ends in the catch.
            val content = JSONObject(body).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content")
            parseReply(content)
        } catch (e: Exception) {
            Log.w("PetDebug", "对话请求异常: ${e.message}")
            null
        }
    }

}
