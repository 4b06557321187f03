/*
 * Runs the desktop pet's conversations: a user-started voice chat (requestChat, then listen, then
 * a heard line or a Xiaozhi turn, then the reply acted out, then listen again), short proactive
 * sessions in which the pet speaks one line or runs the hello sequence, and a desktop hold that
 * keeps a Xiaozhi connection open while the host is visible. All three share one set of flags:
 * active alone means chat, and active together with proactiveMode means a proactive session. Each
 * incoming client event or timer reads these flags to pick its path. Timers are Runnables on one
 * main-thread Handler, and each has a stop helper that is called before it is armed again. Every
 * visible effect leaves through callbacks the host injects, chiefly runNow and say. The custom-AI
 * path reaches the network only through postChatCompletion, on an IO coroutine.
 */
package com.talleto.launcher.pet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 聊天控制器：持有对话、打招呼、待机、语音与小智通道的状态。
// Chat session lifecycle: entering and leaving chat, checking availability, the performer hand-off
// and the listening path; proactive lines, hello flow, desktop hold and the MCP endpoint; the
// recognizer, the custom-AI request and the reply parser.
class ChatController(
    context: Context,
    private val scope: CoroutineScope,
    private val config: () -> PetAiConfig,
    private val brain: LocalRuleBrain
) {
    /**
     * Times are in milliseconds. GREET_SENTENCE and IDENTITY_SENTENCE must stay equal to the
     * literals in helloSteps, because startGreet and startHelloFlow find steps by string equality
     * with them.
     */
    private companion object {
        private const val TAG = "PetDebug"

        /**
         * ensureHoldConnection treats an OTA-and-connect attempt as still in flight for this long
         * after holdConnectingAt, and does not start a second one inside the window.
         */
        const val CONNECT_GRACE_MS = 45000L
        /**
         * Sent alone once names and identity have been taught. As the last step it becomes
         * helloGreetAt, the only step whose reply is voiced.
         */
        const val GREET_SENTENCE = "跟我打个招呼吧"
        /**
         * Desktop hold waits this long before trying again after a failed OTA. It also waits this
         * long after any client error that arrives outside a chat or proactive session.
         */
        const val HOLD_OTA_RETRY_MS = 90000L
        /**
         * Matches the 25-second period that armHoldTick posts its tick with.
         */
        const val HOLD_TICK_MS = 25000L
        /**
         * When the hold's OTA reports an activation code, the device is unbound, and the next hold
         * attempt waits 5 minutes.
         */
        const val HOLD_UNBOUND_RETRY_MS = 300000L
        /**
         * startHelloFlow finds this step with indexOf. Sending that step writes teachDoneMark.
         */
        const val IDENTITY_SENTENCE = "请记住你是我的专属桌面伴侣"
        /** 小智开麦后这么久没听到话，按一次静默处理。 */
        const val NO_SPEECH_MS = 15000L
        /**
         * Same 30-second quiet span that armGreetWatchdog and armTalkWatchdog use once the pet has
         * made sound.
         */
        const val TTS_QUIET_MS = 30000L

        // The fixed phrase tables for the pet's chat: which typed phrases map to which action, the
        // reply shown for each, the phrases that change the pet's size, and a readable label per
        // action. Every id used in COMMAND_KEYWORDS also appears in COMMANDABLE; keep the two in
        // step by hand when adding, renaming or removing an action.
        // Chat phrase tables: (action id, trigger phrase, reply text).
        // Longer phrases come before shorter ones sharing the same stem.
        private val COMMAND_KEYWORDS: List<Triple<String, String, String>> = listOf(
            Triple("dance_spin", "\u8f6c\u5708\u8df3\u821e", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_spin", "\u8f6c\u5708\u821e", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_spin", "\u8f6c\u4e2a\u5708", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_spin", "\u8f6c\u5708\u5708", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_spin", "\u8f6c\u4e00\u5708", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_spin", "\u8f6c\u8d77\u6765", "\u8f6c\u6655\u5566~"),
            Triple("dance_spin", "\u65cb\u8f6c", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_spin", "\u8f6c\u5708", "\u8f6c\u4e2a\u5708\u7ed9\u4f60\u770b~"),
            Triple("dance_laugh", "\u54c8\u54c8\u5927\u7b11", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014"),
            Triple("dance_laugh", "\u6367\u8179\u5927\u7b11", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u809a\u5b50\u597d\u75db~"),
            Triple("dance_laugh", "\u7b11\u5230\u809a\u5b50\u75bc", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u809a\u5b50\u597d\u75db~"),
            Triple("dance_laugh", "\u7b11\u4e2a\u4e0d\u505c", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u505c\u4e0d\u4e0b\u6765~"),
            Triple("dance_laugh", "\u7b11\u5230\u5f2f\u8170", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u770b\u597d\u4e86~"),
            Triple("dance_laugh", "\u5f2f\u8170\u7b11", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014"),
            Triple("dance_laugh", "\u72c2\u7b11", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014"),
            Triple("dance_laugh", "\u5927\u7b11", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u770b\u597d\u4e86~"),
            Triple("dance", "\u8df3\u4e2a\u821e", "\u597d\u5440\uff0c\u770b\u6211\u7684~"),
            Triple("dance", "\u8df3\u652f\u821e", "\u6765\u5566\u6765\u5566~"),
            Triple("dance", "\u8df3\u6bb5\u821e", "\u597d\u5440\uff0c\u770b\u6211\u7684~"),
            Triple("dance", "\u8df3\u4e00\u4e2a", "\u597d\u5440\uff0c\u770b\u6211\u7684~"),
            Triple("dance", "\u6765\u652f\u821e", "\u6765\u5566\u6765\u5566~"),
            Triple("dance", "\u6765\u6bb5\u821e", "\u6765\u5566\u6765\u5566~"),
            Triple("dance", "\u6765\u4e2a\u821e", "\u6765\u5566\u6765\u5566~"),
            Triple("dance", "\u821e\u4e00\u6bb5", "\u770b\u6211\u7684~"),
            Triple("dance", "\u8c03\u4e2a\u821e", "\u597d\u5440\uff0c\u770b\u6211\u7684~"),
            Triple("dance", "\u8df3\u821e", "\u597d\u5440\uff0c\u770b\u6211\u7684~"),
            Triple("dance", "\u821e\u8e48", "\u6765\u5566~"),
            Triple("greet", "\u6253\u62db\u547c", "\u55e8~\u4f60\u597d\u5440\uff01"),
            Triple("greet", "\u6253\u4e2a\u62db\u547c", "\u55e8~\u55e8~"),
            Triple("greet", "\u95ee\u4e2a\u597d", "\u55e8~\u4f60\u597d\u5440\uff01"),
            Triple("greet", "\u95ee\u58f0\u597d", "\u55e8~\u4f60\u597d\u5440\uff01"),
            Triple("greet", "\u6325\u6325\u624b", "\u55e8~\u55e8~"),
            Triple("greet", "\u95ee\u597d", "\u55e8~\u4f60\u597d\u5440\uff01"),
            Triple("greet", "\u62db\u624b", "\u55e8~\u55e8~"),
            Triple("greet", "\u6325\u624b", "\u55e8~"),
            Triple("dance_laugh", "\u7b11\u4e00\u4e2a", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u770b\u597d\u4e86~"),
            Triple("dance_laugh", "\u7b11\u4e00\u4e0b", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u770b\u597d\u4e86~"),
            Triple("dance_laugh", "\u7b11\u4e00\u7b11", "\u54c8\u54c8\u54c8\u54c8\u2014\u2014\u770b\u597d\u4e86~"),
            Triple("happy", "\u5fae\u7b11", "\u563f\u563f\uff0c\u751c\u751c\u7684\u7b11~"),
            Triple("happy", "\u5bf9\u6211\u7b11", "\u563f\u563f~"),
            Triple("happy", "\u51b2\u6211\u7b11", "\u563f\u563f\uff0c\u7ed9\u4f60\u7b11\u4e00\u4e2a~"),
            Triple("happy", "\u6bd4\u4e2a\u5fc3", "\u7ed9\u4f60\u6bd4\u4e2a\u5fc3~"),
            Triple("happy", "\u6bd4\u5fc3", "\u7ed9\u4f60\u6bd4\u4e2a\u5fc3~"),
            Triple("happy", "\u54af\u54af\u7b11", "\u54af\u54af\u54af~"),
            Triple("happy", "\u5f00\u5fc3\u5730\u7b11", "\u563f\u563f\uff0c\u5f00\u5fc3~"),
            Triple("happy", "\u5f00\u5fc3\u4e00\u4e0b", "\u563f\u563f\uff0c\u5f00\u5fc3~"),
            Triple("shy", "\u4e0d\u597d\u610f\u601d", "\u5440\u2026\u5e72\u561b\u5566~"),
            Triple("shy", "\u5bb3\u7f9e\u4e00\u4e0b", "\u5440\u2026\u522b\u8fd9\u6837\u770b\u7740\u6211\u5566~"),
            Triple("shy", "\u5bb3\u7f9e", "\u5440\u2026\u5e72\u561b\u5566~"),
            Triple("shy", "\u8138\u7ea2", "\u5440\u2026\u522b\u76ef\u7740\u4eba\u5bb6\u770b\u5566~"),
            Triple("angry", "\u53d1\u98d9", "\u54fc\u2014\u2014\uff01"),
            Triple("angry", "\u53d1\u706b", "\u54fc\uff01\u54fc\uff01"),
            Triple("angry", "\u751f\u4e2a\u6c14", "\u54fc\uff01\u54fc\uff01"),
            Triple("angry", "\u6c14\u9f13\u9f13", "\u54fc\uff01\u6c14\u9f13\u9f13\uff01"),
            Triple("angry", "\u751f\u6c14", "\u54fc\uff01\u751f\u6c14\u7684\u6837\u5b50\u4f1a\u5413\u5230\u4f60\u54e6"),
            Triple("think", "\u60f3\u4e00\u60f3", "\u55ef\u2026\u8ba9\u6211\u60f3\u60f3~"),
            Triple("think", "\u601d\u8003\u4e00\u4e0b", "\u55ef\u2026\u8ba9\u6211\u60f3\u60f3~"),
            Triple("think", "\u601d\u8003", "\u55ef\u2026\u8ba9\u6211\u60f3\u60f3~"),
            Triple("think", "\u60f3\u60f3\u770b", "\u55ef\u2026\u8ba9\u6211\u60f3\u60f3~"),
            Triple("think", "\u52a8\u52a8\u8111", "\u55ef\u2026\u60f3\u60f3\u95ee\u9898~"),
            Triple("think", "\u60f3\u60f3", "\u55ef\u2026\u8ba9\u6211\u60f3\u60f3~"),
            Triple("look", "\u4e1c\u5f20\u897f\u671b", "\u54a6\uff1f\u90a3\u8fb9\u6709\u4ec0\u4e48~"),
            Triple("look", "\u56db\u5904\u770b\u770b", "\u8ba9\u6211\u77a7\u77a7~"),
            Triple("look", "\u770b\u770b\u56db\u5468", "\u54a6\uff1f\u90a3\u8fb9\u6709\u4ec0\u4e48~"),
            Triple("look", "\u5de6\u53f3\u770b\u770b", "\u8ba9\u6211\u77a7\u77a7~"),
            Triple("look", "\u770b\u770b\u5468\u56f4", "\u8ba9\u6211\u77a7\u77a7~"),
            Triple("look", "\u5f20\u671b", "\u54a6\uff1f\u90a3\u8fb9\u6709\u4ec0\u4e48~"),
            Triple("stretch", "\u4f38\u4e2a\u61d2\u8170", "\u4f38\u4e2a\u61d2\u8170\u771f\u8212\u670d~"),
            Triple("stretch", "\u4f38\u61d2\u8170", "\u4f38\u4e2a\u61d2\u8170\u771f\u8212\u670d~"),
            Triple("stretch", "\u62c9\u4f38", "\u62c9\u4e00\u62c9\u771f\u8212\u670d~"),
            Triple("stretch", "\u8212\u5c55", "\u4f38\u4e2a\u61d2\u8170\u771f\u8212\u670d~"),
            Triple("eat", "\u5403\u70b9\u4e1c\u897f", "\u597d\u8036\uff0c\u5f00\u5403~"),
            Triple("eat", "\u5403\u4e2a\u4e1c\u897f", "\u597d\u8036\uff0c\u5f00\u5403~"),
            Triple("eat", "\u6765\u70b9\u5403\u7684", "\u597d\u8036\uff0c\u5f00\u5403~"),
            Triple("eat", "\u5403\u4e00\u53e3", "\u554a\u545c~"),
            Triple("eat", "\u5403\u4e1c\u897f", "\u597d\u8036\uff0c\u5f00\u5403~"),
            Triple("eat", "\u5e72\u996d", "\u5e72\u996d\u53bb\u54af~"),
            Triple("eat", "\u5403\u996d", "\u5f00\u996d\u54af~"),
            Triple("eat", "\u5f00\u996d", "\u5f00\u996d\u54af~"),
            Triple("surprised", "\u5413\u6211\u4e00\u8df3", "\u54c7\uff01\u5413\u6211\u4e00\u8df3\uff01"),
            Triple("surprised", "\u5413\u4e00\u8df3", "\u54c7\uff01\u5413\u6211\u4e00\u8df3\uff01"),
            Triple("surprised", "\u5413\u5230\u4e86", "\u54c7\uff01\u5413\u6211\u4e00\u8df3\uff01"),
            Triple("surprised", "\u88ab\u5413\u5230", "\u54c7\uff01\u5413\u6211\u4e00\u8df3\uff01"),
            Triple("surprised", "\u60ca\u8bb6", "\u54c7\uff1f\uff01"),
            Triple("swing", "\u8361\u79cb\u5343", "\u8361\u79cb\u5343\u54af~"),
            Triple("swing", "\u73a9\u79cb\u5343", "\u597d\u5440\uff0c\u8361\u8d77\u6765~"),
            Triple("swing", "\u8361\u8d77\u6765", "\u6293\u7a33\u4e86\uff0c\u8361\u8d77\u6765~"),
            Triple("swing", "\u79cb\u5343", "\u6293\u7a33\u4e86\uff0c\u8361\u8d77\u6765~"),
            Triple("hang_top", "\u5012\u6302\u91d1\u94a9", "\u770b\u6211\u7684\u5012\u6302\u91d1\u94a9\uff01"),
            Triple("hang_top", "\u5012\u6302\u7740", "\u770b\u6211\u7684\u5012\u6302\uff01"),
            Triple("hang_top", "\u5012\u6302", "\u770b\u6211\u7684\u5012\u6302\uff01"),
            Triple("peek_face", "\u63a2\u5934\u9b3c\u8138", "\u54b3\u54b3\uff0c\u770b\u8fd9\u91cc~"),
            Triple("peek_face", "\u4e0a\u9762\u63a2\u5934", "\u54c8\u55bd~\u6211\u4ece\u4e0a\u9762\u770b\u4f60~"),
            Triple("peek_face", "\u9732\u4e2a\u8138", "\u54b3\u54b3\uff0c\u770b\u8fd9\u91cc~"),
            Triple("peek_face", "\u505a\u9b3c\u8138", "\u565c\u565c\u565c~"),
            Triple("peek_face", "\u9b3c\u8138", "\u54b3\u54b3\uff0c\u770b\u8fd9\u91cc~"),
            Triple("peek_face", "\u63a2\u5934", "\u54c8\u55bd~\u770b\u770b\u6211~"),
            Triple("peek_bottom", "\u4e0b\u9762\u63a2\u5934", "\u4e0b\u9762\u4e5f\u8981\u770b\u770b~"),
            Triple("peek_bottom", "\u5e95\u4e0b\u63a2\u5934", "\u4e0b\u9762\u4e5f\u8981\u770b\u770b~"),
            Triple("peek_bottom", "\u4e0b\u9762\u770b\u770b", "\u4e0b\u9762\u4e5f\u8981\u770b\u770b~"),
            Triple("peek_bottom", "\u8db4\u5c4f\u8fb9", "\u4e0b\u9762\u4e5f\u8981\u770b\u770b~"),
            Triple("sit_play", "\u62b1\u62b1\u5c0f\u718a", "\u5c0f\u718a\u6765\u5566~"),
            Triple("sit_play", "\u62b1\u5c0f\u718a", "\u5c0f\u718a\u62b1\u597d\u5566~"),
            Triple("sit_play", "\u62b1\u73a9\u5076", "\u73a9\u5076\u62b1\u597d\u5566~"),
            Triple("sit_play", "\u73a9\u73a9\u5076", "\u73a9\u5076\u6765\u5566~"),
            Triple("sit_play", "\u62b1\u5a03\u5a03", "\u5a03\u5a03\u62b1\u597d\u5566~"),
            Triple("sit_play", "\u5750\u4e0b\u73a9", "\u966a\u4f60\u5750\u4e00\u4f1a\u513f~"),
            Triple("hug_bear", "\u8d34\u4e00\u8d34", "\u6765\u8d34\u8d34~"),
            Triple("hug_bear", "\u8d34\u8d34", "\u6765\u8d34\u8d34~"),
            Triple("hug_bear", "\u6c42\u62b1\u62b1", "\u6765\uff0c\u62b1\u62b1~"),
            Triple("hug_bear", "\u62b1\u4e00\u4e0b", "\u6765\uff0c\u62b1\u62b1~"),
            Triple("hug_bear", "\u62b1\u62b1", "\u6765\uff0c\u62b1\u62b1~"),
            Triple("sit_kick", "\u8e22\u8e22\u817f", "\u8e22\u817f\u8fd0\u52a8\u5f00\u59cb~"),
            Triple("sit_kick", "\u8e6c\u8e6c\u817f", "\u8e6c\u817f\u8fd0\u52a8\u5f00\u59cb~"),
            Triple("sit_kick", "\u8e22\u817f", "\u8e22\u817f\u8fd0\u52a8\u5f00\u59cb~"),
            Triple("sit_kick", "\u8e6c\u817f", "\u8e6c\u817f\u8fd0\u52a8\u5f00\u59cb~"),
            Triple("lean_nap", "\u6253\u4e2a\u76f9", "\u9760\u7740\u6b47\u4f1a\u513f~"),
            Triple("lean_nap", "\u772f\u4e00\u4f1a\u513f", "\u772f\u4e00\u4f1a\u513f~"),
            Triple("lean_nap", "\u772f\u4e00\u4e0b", "\u772f\u4e00\u4f1a\u513f~"),
            Triple("lean_nap", "\u7761\u4e00\u4f1a\u513f", "\u9760\u7740\u6b47\u4f1a\u513f~"),
            Triple("lean_nap", "\u4f11\u606f\u4e00\u4e0b", "\u9760\u7740\u6b47\u4f1a\u513f~"),
            Triple("lean_nap", "\u6b47\u4e00\u4f1a\u513f", "\u9760\u7740\u6b47\u4f1a\u513f~"),
            Triple("lean_nap", "\u8865\u4e2a\u89c9", "\u90a3\u6211\u772f\u4e00\u4f1a\u513f~"),
            Triple("lean_nap", "\u5c0f\u7761", "\u9760\u7740\u6b47\u4f1a\u513f~"),
            Triple("lean_nap", "\u6253\u76f9", "\u9760\u7740\u6b47\u4f1a\u513f~")
        )

        // Phrases that switch the pet to its small form
        private val FORM_KEYWORDS_SMALL: List<String> = listOf(
            "\u53d8\u5c0f", "\u53d8\u6210\u5c0f\u7684",
            "\u53d8\u6210\u5c0f\u5c0f", "\u53d8\u5f97\u5c0f\u5c0f\u7684", "\u53d8\u6210\u5c0f\u4eba",
            "\u7f29\u5c0f", "\u5c0f\u5c0f\u7684", "\u5c0f\u4e0d\u70b9", "\u53d8\u5c0f\u4e00\u70b9",
            "\u5c0f\u4e00\u53f7", "\u5c0f\u72b6\u6001", "\u4e0b\u6765\u73a9", "\u4e0b\u6765\u8d70\u8d70",
            "\u51fa\u6765\u73a9"
        )

        // Phrases that switch the pet to its big form
        private val FORM_KEYWORDS_BIG: List<String> = listOf(
            "\u53d8\u5927", "\u53d8\u6210\u5927\u7684",
            "\u53d8\u5f97\u5927\u5927\u7684", "\u53d8\u6210\u5927\u4eba", "\u53d8\u5927\u4eba",
            "\u53d8\u56de\u5927\u4eba", "\u653e\u5927", "\u53d8\u5927\u4e00\u70b9", "\u5927\u4e00\u53f7",
            "\u5927\u72b6\u6001", "\u957f\u5927", "\u56de\u5bb6", "\u56de\u53bb\u5427", "\u56de\u5bb6\u5427"
        )

        // Action id paired with a human-readable description of the action
        private val COMMANDABLE: List<Pair<String, String>> = listOf(
            "dance" to "\u8df3\u821e",
            "dance_spin" to "\u8f6c\u5708\u8df3\u821e",
            "dance_laugh" to "\u7b11\u3001\u5927\u7b11\u3001\u7b11\u5f2f\u8170\u3001\u7b11\u4e00\u4e2a",
            "greet" to "\u6325\u624b\u6253\u62db\u547c",
            "happy" to "\u751c\u751c\u5fae\u7b11\u3001\u6bd4\u5fc3",
            "shy" to "\u5bb3\u7f9e\u6342\u8138",
            "angry" to "\u9f13\u816e\u751f\u6c14",
            "think" to "\u6b6a\u5934\u601d\u8003",
            "look" to "\u597d\u5947\u5f20\u671b",
            "stretch" to "\u4f38\u61d2\u8170",
            "eat" to "\u5403\u4e1c\u897f",
            "surprised" to "\u5413\u4e00\u8df3",
            "swing" to "\u8361\u79cb\u5343",
            "hang_top" to "\u5012\u6302",
            "peek_face" to "\u4ece\u4e0a\u65b9\u63a2\u5934\u505a\u9b3c\u8138",
            "peek_bottom" to "\u4ece\u4e0b\u65b9\u63a2\u5934",
            "sit_play" to "\u5750\u5730\u62b1\u73a9\u5076\u73a9",
            "hug_bear" to "\u5750\u5730\u62b1\u5c0f\u718a\u8d34\u8d34",
            "sit_kick" to "\u5750\u56fe\u6807\u4e0a\u8e22\u817f",
            "lean_nap" to "\u9760\u56fe\u6807\u6253\u76f9"
        )
    }

    /**
     * Used for the permission check, the marker files' directory, the recognizer and the Xiaozhi
     * client. The application context outlives any Activity context passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Timers and results from background work (OTA callbacks, askChat results, MCP tool calls) are
     * posted here, so the session flags are changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The three marker files record state by existence alone; the "1" written into them is never
     * read. helloDoneMark stops first-greet attempts and decides whether finishProactive closes
     * the connection. When both namesDoneMark and teachDoneMark exist, startGreet sends only
     * GREET_SENTENCE.
     */
    private val helloDoneMark = File(context.filesDir, "xz_hello_sent")
    private val namesDoneMark = File(context.filesDir, "xz_names_sent")
    private val teachDoneMark = File(context.filesDir, "xz_teach_sent")

    /**
     * Created lazily by getXz and then kept. Closing the client does not clear this field, so
     * later sessions reuse the same object.
     */
    private var xz: XiaozhiClient? = null
    // 有表演者在演：台词播完后要等它演完再开听。
    private var awaitPerformer = false
    /**
     * True during a user chat and during a proactive session. proactiveMode tells the two apart.
     */
    internal var active = false

    /**
     * Set when a tap pre-empts a proactive turn. It is cleared whenever a chat starts or a
     * proactive session finishes.
     */
    private var tapAwaitSpeak = false
    /**
     * Set by performCommand and performForm, and cleared by listen, finishIfReady and exit. While
     * it is true, chatTapSpeak refuses, and handlePetControl treats a repeat of lastToolAct as
     * already done.
     */
    private var commandPerforming = false   // 指令执行中
    // 本地直开记录：已本地直开过的应用名+时刻，供去抖。
    private var lastFallbackAt = 0L
    /**
     * Both this and lastFallbackAt are read by the MCP endpoint handler and by the client's
     * onOpenApp. A request for the same app within 6 s of a local open counts as opened, so the
     * app is not launched twice.
     */
    private var lastFallbackApp: String? = null

    private var lastXzActivity = 0L    // 上次小智事件时刻
    private var lastTtsAt = 0L             // 上次 TTS 时刻
    /**
     * handlePetControl compares against this. A cloud request for the action that
     * performActLocally just started is then not played again.
     */
    private var lastToolAct: String? = null      // 最近执行的动作名（本地直演或 MCP）
    private var lastToolAt = 0L                  // 最近执行动作的时刻

    /**
     * Chooses chat sound over news sound in proactiveSoundOn. It lets a later tap pre-empt this
     * session, and lets onPerformerDone restore the talk pose.
     */
    private var proactiveFromTap = false     // 这句 proactive 是点击触发的
    /**
     * The line onProactiveReady sends once connected. A pre-empting tap while disconnected only
     * replaces it here.
     */
    private var proactiveText: String? = null
    /**
     * True from the moment user speech arrives until the next listen. It blocks chatTapSpeak and
     * keeps the no-speech timer from counting a silence.
     */
    private var handlingUtterance = false
    /**
     * True while speakThen's estimated speaking time runs; chatTapSpeak refuses meanwhile.
     */
    private var speaking = false
    /**
     * Set by onTtsStart and cleared by onTtsStop, listen and exit. While it is true,
     * onPerformerDone and finishIfReady wait rather than reopening the mic.
     */
    internal var ttsActive = false           // 服务端 tts 是否在说
    /**
     * Created anew on each startRecognition, and destroyed on the main thread by exit.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * The no-speech timer counts a silence only if this is still true when it fires. Any speech,
     * TTS start or recovery clears it first.
     */
    private var xzListening = false          // 小智通道：正在听写
    private var xzMicReadyFallback: Runnable? = null
    private var xzNoSpeechTick: Runnable? = null // 无语音兜底定时
    /**
     * Rebuilt by ensureEndpoint only when the configured URL differs from endpointUrl.
     */
    private var mcpEndpoint: McpEndpoint? = null
    private var endpointUrl: String? = null
    /**
     * Built by requestChat from the packs available at that moment. It stays empty before the
     * first chat, and askChat reads it off the main thread.
     */
    private var actionsPrompt = ""
    private var proactiveMode = false        // 主动模式
    /**
     * Marks a hello-sequence session. onTtsStop ends such a session after the voiced greet step.
     * onHostBackground lets a hello run without a voiced greet keep going.
     */
    private var proactiveHello = false       // 这句 proactive 是"首次见面打招呼"
    /**
     * Closes the connection 60 s after a proactive session ends while the first hello is still not
     * done.
     */
    private var keepAlive: Runnable? = null  // 空闲心跳
    /**
     * maybeFirstGreet starts at most one attempt per 60 s; 0 means no attempt yet.
     */
    private var lastGreetTryAt = 0L          // 上次试着打招呼的时刻
    /**
     * Filled by performForm when the pet is already in the requested form. finishIfReady speaks it
     * before listening again.
     */
    private var pendingFormNote: String? = null  // 形态无需变化时待补说的提示
    // 连续静默计数：第一次温柔催、第二次自动送小爱走。
    private var silenceCount = 0

    /**
     * A broadcast always forces a fresh OTA and connect in startProactiveConnect. Only a broadcast
     * attaches the stock briefing to the stock tool.
     */
    private var proactiveBroadcastOnly = false
    // 首次见面打招呼序列：逐句等播完再放下一句
    /** 问候的多步序列（开场问候/改称呼后重教）。 */
    private var helloSeq: List<String> = emptyList()
    /** 序列中让小智出声回应的那一段，其余段的回复静默。 */
    private var helloGreetAt = -1
    /**
     * Index of the step that starts with the names prefix, or -1. Sending that step writes
     * namesDoneMark.
     */
    private var helloNamesAt = -1
    /**
     * Index of IDENTITY_SENTENCE in helloSeq, or -1. Sending that step writes teachDoneMark.
     */
    private var helloIdentityAt = -1
    /**
     * The step now in flight, or -1 when no sequence runs. onTtsStop reads -1 as a single-line
     * session that ends when the speech stops.
     */
    private var helloStep = -1
    /**
     * Moves on from a silent step after 4 s. It is cancelled whenever a new step is sent or the
     * session ends.
     */
    private var helloAdvance: Runnable? = null
    private var helloGreetSpoke = false     // 招呼句已播完
    /**
     * Set when a greet or teach request arrives during a session. finishProactive starts the greet
     * afterwards if hello is still not done.
     */
    private var greetPending = false                  // 招呼待办
    private var greetRetry: Runnable? = null          // 打招呼自动重试
    /**
     * Ends a proactive session that connects or talks for too long; see armGreetWatchdog.
     */
    private var greetWatchdog: Runnable? = null       // 招呼待办超时
    // 台词已播完、正在等表演者演完。
    private var speakDoneWaitingPerformer = false
    /** 对话中点按文本已发出，等待对应表演。 */
    private var chatTapReact = false
    /**
     * While true, ending a chat or a session only releases the client's turn, and the connection
     * stays open.
     */
    private var desktopHold = false

    /**
     * Counts activation polls in chat mode; the 13th result exits. It is reset once a connection
     * is ready or found already connected.
     */
    private var xzActivateAttempts = 0
    private var holdTick: Runnable? = null   // 待机 ticker(HOLD_TICK_MS 节奏)
    /**
     * Increased whenever the hold starts or ends. An OTA callback carrying an older value is
     * dropped.
     */
    private var holdGen = 0                   // 待机窗口代际
    /**
     * Time the current hold connect attempt began; 0 means none in flight.
     */
    private var holdConnectingAt = 0L
    /**
     * ensureHoldConnection will not try before this time; it is pushed out after OTA failure,
     * unbound device or client error.
     */
    private var holdNextTryAt = 0L
    private var talkWatchdog: Runnable? = null   // 说话看门狗（说话长时间不收尾→收摊或强制回倾听）

    /**
     * Packs saved at the last chat or greet start. They are used only when packsProvider is absent
     * or returns null.
     */
    private var packsArg: FramePackSet? = null        // 最新动作包

    // ---- 宿主注入的回调 ----
    var runNow: ((PetDirective) -> Unit)? = null // 执行指令
    var openAppRequest: ((String) -> Boolean)? = null   // 打开应用托管；返 true=真打开了
    var speechTakeover: (() -> Unit)? = null
    var needMicPermission: (() -> Unit)? = null  // 拿麦克风权限
    var say: ((String) -> Unit)? = null      // 本地直出一句
    var smallForm: (() -> Boolean)? = null   // 判当前是否小型态
    // ---- 看行情 ----
    var stockBriefing: (() -> String)? = null           // 自选股简报
    var newsBriefing: (() -> String)? = null        // 新闻摘要
    var stockQuoteNow: (() -> String)? = null           // 自选股实时行情
    /**
     * The hold treats only an explicit false as hidden; a missing callback counts as visible.
     */
    var hostVisible: (() -> Boolean)? = null
    /**
     * When set and non-null, this takes precedence over packsArg in activePacks.
     */
    var packsProvider: (() -> FramePackSet?)? = null

    /**
     * Read fresh on every access, so checks like has("talk") follow the host's current packs.
     */
    private val activePacks: FramePackSet?
        get() = packsProvider?.invoke() ?: packsArg

    /**
     * Xiaozhi mode needs nothing more. The custom AI needs enabled plus a non-blank url and key;
     * with enabled true but a blank key, the result is false.
     */
    fun available(): Boolean {
        val config = config()
        if (config.xiaozhi) return true
        return config.enabled && config.url.isNotBlank() && config.key.isNotBlank()
    }

    private fun useXiaozhi(): Boolean = config().xiaozhi

    /**
     * Refuses when chat is unavailable, already active or a proactive session runs. Without
     * RECORD_AUDIO it asks the host for the permission, shows a line and returns false; chat
     * starts only after a later call succeeds.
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
        // Only entries whose animation exists in the current packs are offered, joined with "、",
        // each as description(id): the prompt asks for the name in brackets.
        actionsPrompt = COMMANDABLE
            .filter { (ctx.packs?.has(it.first) == true) }
            .joinToString("、") { "${it.second}(${it.first})" }
        intoChat()
        return true
    }

    /**
     * Clears every leftover of a proactive session (timers, hello sequence, pending text) before
     * active is set. Otherwise a late hello timer or watchdog would act on the new chat.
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
        // Ends any client turn in progress without aborting it, so the chat starts on a clean
        // turn.
        xz?.releaseTurn(false)

        active = true
        silenceCount = 0
        brain.chatMode = true

        // first = true lets the device-recognizer path show its opening line.
        listen(first = true)
    }

    /**
     * Ends only a user chat. A proactive session is left to its own watchdogs and returns false.
     */
    fun exitIfChatting(): Boolean {
        if (!active || proactiveMode) return false
        exit("嗯，先这样~")
        return true
    }

    /**
     * True only during a proactive session; a plain chat gives false.
     */
    fun sessionBusy(): Boolean = active && proactiveMode

    fun chatOngoing(): Boolean = active

    /**
     * Clears awaitPerformer and decides the next step once an action has finished playing. In a
     * tap-started proactive session with TTS still running, the talk pose comes back. In chat, a
     * pending tap reaction restores talk the same way. Then the choice is made: keep waiting while
     * TTS runs, let finishIfReady reopen the mic on Xiaozhi, or on the custom path listen only if
     * speakThen already finished.
     */
    fun onPerformerDone() {
        awaitPerformer = false
        if (proactiveMode) {
            if (proactiveFromTap && ttsActive) {
                val p = activePacks
                if (p?.has("talk") == true) {
                    // Same talk directive onTtsStart uses. armTalkWatchdog keeps the pose from
                    // hanging if TTS never reports a stop.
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
     * Resets every per-turn flag so the next turn starts clean; with a stale awaitPerformer or
     * ttsActive, finishIfReady would never reopen the mic. It does nothing once chat has ended.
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

        // Falls back from listen to think to greet to no animation, depending on what the packs
        // hold.
        val anim = when {
            activePacks?.has("listen") == true -> "listen"
            activePacks?.has("think") == true -> "think"
            activePacks?.has("greet") == true -> "greet"
            else -> ""
        }

        // Xiaozhi is chosen first. The system recognizer is used only when Xiaozhi is off, and
        // chat ends with a hint when neither is usable.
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

    /**
     * While the client is recovering, this does nothing. When the client is already connected, the
     * mic opens at once. Otherwise the client is closed and an OTA is fetched, and a usable result
     * is connected; the client's onReady then leads to onXiaozhiReady. OTA results arriving after
     * chat has ended are dropped.
     */
    private fun startXiaozhi(first: Boolean) {
        val xz = getXz()
        xz.soundEnabled = config().xiaozhiChatSound
        xz.mcpOwnerNote = buildOwnerNote()
        if (xz.isRecovering()) return
        if (xz.isConnected()) {
            xzActivateAttempts = 0
            onXiaozhiReady()
            return
        }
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
                        // Polls every 15 s, so 12 tries cover about 180 s. The 13th unbound result
                        // ends chat.
                        xzActivateAttempts = 0
                        exit("激活等超时了，稍后再双击我重试一次~")
                        return@post
                    }
                    // The mic is turned off while the activation code is shown, so the no-speech
                    // timer cannot count a silence meanwhile.
                    xzListening = false
                    stopNoSpeechTick()
                    xz.stopSpeaking()
                    runNow?.invoke(PetDirective("", null,
                        "激活码 ${result.activation}：请到 xiaozhi.me 控制台输入这个码绑定我（${xzActivateAttempts}/12）"))
                    // Polls again only if chat is still active; an exit in between stops the loop.
                    main.postDelayed({ if (active) startXiaozhi(false) }, 15000L)
                    return@post
                }
                xz.connect(result)
            }
        }
    }

    /** 首次见面：请自定义 AI 生成一句招呼；有回复才标记已打招呼并播放（有 greet 帧包则带 greet 动作）。 */
    private fun greetViaCustomAi(packs: FramePackSet?) {
        // Sets proactiveMode but not active, so requestChat and other sessions are refused while
        // the request runs. The reply is used only if nothing set active in the meantime. The
        // hello mark is written only for a non-blank reply, so an empty answer lets the next
        // maybeFirstGreet try again.
        packsArg = packs
        proactiveMode = true
        proactiveHello = true
        brain.chatMode = true
        val title = config().ownerTitle.trim()
        // An empty owner title falls back to the default form of address inside the prompt.
        val prompt = "这是我们第一次见面。请用你的口吻跟主人打个招呼，就说一句：「你好，" +
            (if (title.isEmpty()) "主人" else title) + "，我是你的专属桌面伴侣。」"
        scope.launch(Dispatchers.IO) {
            val reply = askChat(prompt)
            main.post {
                // A reply that arrives after a chat or session started is dropped, and those
                // states are left as they are.
                if (proactiveMode && !active) {
                    proactiveMode = false
                    brain.chatMode = false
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

    /**
     * Returns false while OneTapGreetGate.suppress is set, before any state changes.
     */
    fun broadcastOnce(text: String): Boolean {
        if (OneTapGreetGate.suppress) return false
        return speakOnce(text, broadcast = true, preemptTap = false, fromTap = false)
    }

    /**
     * preemptTap：点按触发的主动发言可抢占当前一轮；未连上时只替换待说台词。
     */
    private fun speakOnce(text: String, broadcast: Boolean, preemptTap: Boolean = false, fromTap: Boolean = false): Boolean {
        if (preemptTap) {
            val xz = xz
            if (xz != null && !xz.isConnected()) {
                proactiveText = text
                return true
            }
            stopGreetWatchdog(); stopTalkWatchdog()
            tapAwaitSpeak = true
            ttsActive = false
            xz?.releaseTurn(true)
        } else if (proactiveMode || active) return false
        // A pre-empting call always counts as tap-started, so a later tap may pre-empt again.
        proactiveFromTap = fromTap || preemptTap
        stopKeepAlive()
        resetTtsActivity()
        proactiveMode = true
        proactiveHello = false
        proactiveBroadcastOnly = broadcast
        proactiveText = text
        active = true
        silenceCount = 0
        brain.chatMode = true
        startProactiveConnect()
        return true
    }

    /**
     * 点按部位 → 拼台词喂小智。只在开启小智且开启聊天声音时生效，否则返回 false 让调用方走本地兜底。
     * act：tap_head/tap_chest_kiss/tap_chest_angry/tap_leg_kick/tap_leg_shy/tap_belly。
     * @param wasDoing 按下时宠物正在做的动作；能识别时在台词前拼上前提并改用精简台词。
     */
    fun tapRegionSpeak(act: String, region: PetBodyRegion?, wasDoing: String = ""): Boolean {
        // Works only with Xiaozhi and chat sound both on; false tells the caller to use its local
        // fallback. Unknown acts fall back to a line chosen by body region.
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
        // With a known premise, the compact prompt is used. For example, wasDoing "eat" with
        // tap_head gives "你在吃饭，我摸了摸你的头".
        val premise = doingPremise(wasDoing)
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

    /**
     * Same lines as tapRegionSpeak's local text, but without an inner comma, so the premise's
     * comma is the only one.
     */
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
        // Refuses while any part of a turn is still busy, so a tap cannot cut into a reply being
        // handled, played or spoken.
        if (handlingUtterance || commandPerforming || awaitPerformer || speaking || ttsActive) return false
        val xz = xz ?: return false
        if (!xz.isConnected()) return false
        // onPerformerDone clears this and restores the talk pose if TTS is still running.
        if (perfWaits) chatTapReact = true
        Log.i("PetDebug", "对话中部位回应：$prompt")
        xz.sendUserText(prompt)
        return true
    }

    /** 被拎起的反应 → 拼台词喂小智；未开启声音或被拒绝时返回 false 让调用方兜底。 */
    fun grabSpeak(act: String): Boolean {
        // The grab reaction does not wait for a matching performance (perfWaits = false), so
        // chatTapReact stays untouched.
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
        if (active && !proactiveMode) return chatTapSpeak(text, perfWaits = false)
        if (proactiveMode) return if (proactiveFromTap) speakOnce(text, broadcast = false, preemptTap = true, fromTap = true) else false
        return speakOnce(text, broadcast = false, preemptTap = false, fromTap = true)
    }

    /** 从睡眠中被吵醒 → 拼台词喂小智；未开启声音或被拒绝时返回 false 让调用方兜底。 */
    fun wakeSpeak(act: String): Boolean {
        // Only "angry" picks the annoyed line; every other act gets the happy one.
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
        // The sender name is trimmed and cut to 5 characters, for example "  abcdefg " becomes
        // "abcde". label is used as given.
        val cfg = config()
        if (!cfg.xiaozhi || !cfg.xiaozhiChatSound) return false
        val text = "${who.trim().take(5)}发来${label}，替TA转达"
        if (active && !proactiveMode) return chatTapSpeak(text, perfWaits = false)
        if (proactiveMode) return if (proactiveFromTap) speakOnce(text, broadcast = false, preemptTap = true, fromTap = true) else false
        return speakOnce(text, broadcast = false, preemptTap = false, fromTap = true)
    }


    // ===== 主动发言：复用已有连接，或 OTA 后重新连接 =====

    private fun startProactiveConnect() {
        // Sound follows proactiveSoundOn, and the owner note is refreshed each time. The stock
        // tool is rebuilt so its description carries a briefing only for broadcasts; other
        // sessions clear it.
        val xz = getXz()
        xz.soundEnabled = proactiveSoundOn()
        xz.mcpOwnerNote = buildOwnerNote()
        // 仅播报模式下附带行情简报
        xz.mcpStockTool = buildStockTool(if (proactiveBroadcastOnly) stockBriefing?.invoke() else null)

        // While the client is recovering, nothing starts here.
        if (xz.isRecovering()) return
        // A live connection is reused except for broadcasts. Resetting the turn flags keeps the
        // last turn's state out of the new line.
        if (xz.isConnected() && !proactiveBroadcastOnly) {
            Log.i("PetDebug", "复用常驻连接发言（省去 OTA+握手）")
            xz.resetTurnFlags()
            onProactiveReady()
            return
        }
        // When the hold is mid-connect, the watchdog is armed and the session waits. The client's
        // onReady then sees proactiveMode and calls onProactiveReady, and the watchdog ends the
        // session after 45 s if that never happens.
        if (holdConnectingAt > 0 && !proactiveBroadcastOnly) { armGreetWatchdog(); return } // 已在连接中
        // An OTA failure or an unbound device aborts the session. A result that arrives after the
        // session ended is dropped.
        xz.close()
        xz.fetchOta(config().xiaozhiOta) { result ->
            main.post {
                if (!proactiveMode) return@post
                if (result == null || result.activation != null) {
                    Log.i("PetDebug", "主动发言放弃：OTA失败或未绑定（等下次再试）")
                    abortProactive()
                    return@post
                }
                xz.connect(result)
            }
        }
    }


    /** 连接就绪后发出待说的话，没有就从问候序列第一段开始。 */
    private fun onProactiveReady() {
        // Resets helloStep, so a single line reads as a non-sequence session in onTtsStop. The
        // silent burst runs on its own thread so the main thread is not blocked. A pending line
        // takes precedence over the hello sequence.
        if (!proactiveMode) return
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

    /**
     * Hello and tap sessions follow the chat-sound setting; broadcasts follow the news-sound
     * setting.
     */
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
        // The owner title is capped at 4 characters and the pet name gets what is left of 7. For
        // example, a 6-character title keeps 4, leaving 3 for the pet. The blank default owner
        // title has 2 characters and leaves up to 5.
        val title = ownerTitle.trim().ifEmpty { "主人" }
        val owner = title.take(minOf(title.length, 4))
        val name = petName.trim().ifEmpty { "小雪" }
        val pet = name.take(minOf(name.length, 7 - owner.length))
        return "请记住我叫${owner}，你叫${pet}"
    }

    /** 改称呼后重新教一遍名字那一句。 */
    fun retellNames(petName: String, ownerTitle: String, packs: FramePackSet?) {
        // Needs Xiaozhi and skips during a user chat. A running proactive session is aborted so
        // the names step can go out at once.
        if (!config().xiaozhi) return
        if (active && !proactiveMode) return
        if (proactiveMode) abortProactive()
        Log.i("PetDebug", "改称呼后重教：${namesSentence(ownerTitle, petName)}")
        // withGreet = false makes the single step silent. Its 4-second advance then finds no next
        // step and finishes the session.
        startHelloFlow(listOf(namesSentence(ownerTitle, petName)), false, packs)
    }

    // --------------------------------------------------------------------------------- session

    /** 发出问候序列的第 step 段；非问候段的回复静默，4 秒后自动进下一段。 */
    private fun sendHelloStep(step: Int) {
        // Sending without a client aborts, and an index past the end finishes the session
        // normally. Each step re-arms the watchdog, so a long sequence is not cut off by the first
        // step's timer.
        val client = xz
        if (client == null) { abortProactive(); return }
        helloAdvance?.let { main.removeCallbacks(it) }; helloAdvance = null
        helloGreetSpoke = false
        if (step !in helloSeq.indices) { finishProactive(); return }
        helloStep = step
        val text = helloSeq[step]
        val greet = step == helloGreetAt
        Log.i("PetDebug", "打招呼第${step + 1}/${helloSeq.size}段：$text")
        armGreetWatchdog()
        // From the second step on, the previous step's reply is cut before the next text goes out.
        if (step > 0) client.sendAbort()
        // Only the greet step's reply is voiced; the client is told to suppress all others.
        client.suppressReplies(!greet)
        Thread { client.sendSilentBurst(900) }.start()
        client.sendUserText(text)
        // The marker is written when the step is sent, not when it is answered. A session cut
        // short after this still counts the names as taught.
        if (step == helloNamesAt) markNamesDone()
        if (step == helloIdentityAt) markTeachDone()
        // Silent steps move on by timer, because their suppressed replies give no dependable stop
        // event. The check on helloStep and proactiveMode ignores a timer that fires after the
        // session moved on or ended.
        if (!greet) {
            val seq = helloSeq
            helloAdvance = Runnable {
                helloAdvance = null
                if (proactiveMode && helloStep == step) {
                    if (step + 1 < seq.size) sendHelloStep(step + 1) else finishProactive()
                }
            }.also { main.postDelayed(it, 4000) }
        }
    }

    private fun touchTts() { lastTtsAt = SystemClock.elapsedRealtime() }

    /**
     * Clears both this controller's and the client's last-audio time, so the watchdogs of a new
     * session do not count quiet from an older one.
     */
    private fun resetTtsActivity() {
        lastTtsAt = 0L
        xz?.resetAudioAt()
    }

    /** 距最近一次语音活动的毫秒数；还没有过语音则为 -1。 */
    private fun ttsQuietMs(): Long {
        // Takes the later of the two clocks. For example, own TTS at 10 s and client audio at 14
        // s, checked at 20 s, give 6000; both 0 give -1.
        val last = maxOf(lastTtsAt, xz?.lastAudioAt() ?: 0L)
        return if (last <= 0L) -1 else SystemClock.elapsedRealtime() - last
    }

    /** 出过声后静默 30 秒、或一直没有声音满 45 秒，就结束临时会话。 */
    private fun armGreetWatchdog() {
        // The first check comes 5 s after arming; later checks are scheduled for the remaining
        // time plus 500 ms. With no sound yet, armed 5 s before the check, the limit is 45000 and
        // the next check falls 40.5 s later. Once audio has been heard, the limit becomes 30 s
        // after the last audio; for example, 12 s quiet re-checks in 18.5 s.
        stopGreetWatchdog()
        val armedAt = SystemClock.elapsedRealtime()
        val dog = object : Runnable {
            override fun run() {
                // A session that already ended only clears the field here.
                if (!proactiveMode) { greetWatchdog = null; return }
                val quiet = ttsQuietMs()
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

    /**
     * runCatching swallows a failed write. The mark then stays absent, and the hello is tried
     * again later.
     */
    private fun markHelloDone() {
        if (!helloDoneMark.exists()) runCatching { helloDoneMark.writeText("1") }
    }

    private fun markNamesDone() {
        if (!namesDoneMark.exists()) runCatching { namesDoneMark.writeText("1") }
    }

    /**
     * Logged only on the first write, so repeated calls stay quiet.
     */
    private fun markTeachDone() {
        if (!teachDoneMark.exists()) {
            runCatching { teachDoneMark.writeText("1") }
            Log.i("PetDebug", "身份句已发出（回桌只发问候段）")
        }
    }

    /** 结束临时会话并复位相关状态。 */
    private fun finishProactive() {
        // Resets every proactive field and clears active. The host is told that chat ended, and
        // the pet gets a WakeUp directive. How the connection is left depends on the state: the
        // hold keeps it open with the turn released, a finished hello closes it, and an unfinished
        // hello keeps it for 60 s.
        stopGreetWatchdog(); stopTalkWatchdog()
        proactiveMode = false; proactiveHello = false; proactiveBroadcastOnly = false
        proactiveFromTap = false; tapAwaitSpeak = false; proactiveText = null
        helloStep = -1; helloSeq = emptyList(); helloGreetAt = -1
        helloAdvance?.let { main.removeCallbacks(it) }; helloAdvance = null
        greetRetry?.let { main.removeCallbacks(it) }; greetRetry = null
        active = false
        brain.chatMode = false
        brain.onChatExited?.invoke()
        if (desktopHold) {
            // 桌面常驻：只结束本轮，连接保留
            stopKeepAlive()
            xz?.releaseTurn(abort = false)
        } else if (helloDoneMark.exists()) {
            stopKeepAlive()
            xz?.close()
        } else {
            // 问候还没完成：连接再留一分钟
            armKeepAlive()
        }
        runNow?.invoke(PetDirective("", PetGoal.WakeUp, priority = 1))
        // Runs after the reset, so startGreet may open a new session at once. It starts only if
        // hello is still not done and nothing set active in between.
        if (greetPending) { greetPending = false; if (!helloDoneMark.exists() && !active) startGreet(getPacks()) }
    }

    private fun armKeepAlive() {
        stopKeepAlive()
        // Cancelled by stopKeepAlive whenever a new session or the hold starts, so the delayed
        // close cannot hit a connection that is in use.
        keepAlive = Runnable { keepAlive = null; xz?.close() }.also { main.postDelayed(it, 60_000) }
    }

    private fun stopKeepAlive() {
        keepAlive?.let { main.removeCallbacks(it) }
        keepAlive = null
    }

    /**
     * Idempotent while the hold runs, and skipped when Xiaozhi is off or the host reports itself
     * hidden. Raising holdGen and clearing both retry times lets the first connect attempt go out
     * immediately, and late callbacks from an earlier hold are dropped.
     */
    fun onHostForeground() {
        if (desktopHold) return
        if (!config().xiaozhi) return
        if (hostVisible?.invoke() == false) return
        desktopHold = true
        holdGen++; holdConnectingAt = 0L; holdNextTryAt = 0L
        stopKeepAlive()
        Log.i("PetDebug", "桌面常驻：开始保持连接")
        ensureEndpoint(); armHoldTick(); ensureHoldConnection()
    }

    /**
     * Stops the tick and the MCP endpoint, and raises holdGen so a pending OTA result is ignored.
     */
    fun onHostBackground() {
        if (!desktopHold) return
        stopHoldTick()
        desktopHold = false
        closeEndpoint(); holdGen++; holdConnectingAt = 0L
        Log.i("PetDebug", "桌面常驻：退出前台/关小智，断开连接")
        // A hello sequence without a voiced greet, as from retellNames, is left to finish on its
        // own.
        if (proactiveMode && proactiveHello && helloGreetAt < 0) return
        // A proactive session is aborted and the pet woken. A chat ends without a line, and with
        // nothing running the connection is closed.
        if (proactiveMode) { abortProactive(); runNow?.invoke(PetDirective("", PetGoal.WakeUp, priority = 1)) }
        else if (active) exit(null)
        else xz?.close()
    }

    /** 每 25 秒检查一次：连接断了就补建，宿主不可见或关了小智就退出常驻。 */
    private fun armHoldTick() {
        // The first tick comes 25 s after arming. Each tick hands off to ensureHoldConnection,
        // which applies its own grace and retry gates, so a tick may do nothing.
        stopHoldTick()
        val tick = object : Runnable {
            override fun run() {
                if (!desktopHold) { holdTick = null; return }
                // onHostBackground clears desktopHold and cancels this tick, so returning without
                // re-posting ends the loop.
                if (hostVisible?.invoke() == false || !config().xiaozhi) {
                    onHostBackground(); return
                }
                if (xz == null || xz?.isConnected() == false) {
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
        // A blank URL closes and drops any endpoint. The same URL keeps the existing endpoint, and
        // a new URL closes the old one before building.
        val url = config().mcpEndpoint.trim()
        if (url.isEmpty()) { runCatching { mcpEndpoint?.close() }; mcpEndpoint = null; return }
        if (mcpEndpoint != null && endpointUrl == url) return
        runCatching { mcpEndpoint?.close() }
        endpointUrl = url
        // Fixed once per endpoint build, so the open_app description stays the same for the life
        // of this endpoint.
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
                // The returned text is the tool result that goes back through the endpoint.
                if (ok) "正在打开：$app" else "桌面上找不到「$app」这个应用"
            }
        ).also { it.connect() }
    }

    private fun closeEndpoint() {
        mcpEndpoint?.close()
        mcpEndpoint = null
    }

    /**
     * Does nothing outside the hold; within it, a changed URL leads to a rebuild.
     */
    fun refreshEndpoint() { if (desktopHold) ensureEndpoint() }

    /** 小智 MCP 宠物控制工具描述：动作名枚举取自 COMMANDABLE，另加 small/big 变形。 */
    private fun buildPetControlTool(): JSONObject {
        // The enum lists every COMMANDABLE id, 20 of them, plus small and big, 22 values in all.
        // It is not filtered by packs, so handlePetControl has to reject actions the packs lack.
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
        // Takes no parameters. The briefing is appended only when non-blank, so the plain variant
        // carries only the standing description.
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
        // The stamp is joined into the description text; getXz builds this tool with the time of
        // the call.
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
        // Returns false when the pet is already in the requested form, the action is unknown, or
        // the packs lack it. true means the action was carried out or was already under way.
        Log.i("PetDebug", "MCP 宠物控制: $action")
        if (action == "small" || action == "big") {
            val wantSmall = action == "small"
            // Only an explicit match with the current form counts as no change; when smallForm is
            // missing, the form change is always performed.
            if (smallForm?.invoke() == wantSmall) return false   // 已是目标形态→未执行
            performForm(if (wantSmall) PetGoal.ComeOut else PetGoal.GoHome)
            lastToolAct = action; lastToolAt = System.currentTimeMillis()
            return true
        }
        if (COMMANDABLE.none { it.first == action }) return false
        val packs = getPacks()
        if (packs?.has(action) != true) return false    // 包无此动作→不执行
        // 本地刚直演过同一动作且仍在执行→视为已做，不重复演
        if (action == lastToolAct && commandPerforming) return true
        performCommand(action)
        lastToolAct = action; lastToolAt = System.currentTimeMillis()
        return true
    }

    /** 本地直开：从原话里剥出「帮我 / 打开 / 启动 / 开一下」后的应用名交 openAppRequest；含否定语不开。 */
    private fun openAppLocally(text: String, c: XiaozhiClient): Boolean {
        // Negative phrases win before any match. The regex takes up to 10 characters after the
        // verb and stops at punctuation or whitespace, and trailing particles are trimmed off. For
        // example, "帮我打开微信吧" captures "微信吧" and opens "微信".
        val s = text.trim()
        // 否定语：含「别打开/不要打开/先别打开」不开。
        if ("别打开" in s || "不要打开" in s || "先别打开" in s) return false
        val m = Regex("(?:帮我|麻烦你?|给我)?(?:打开|启动|开一下|开个)([^。,，!?!?~\\s]{1,10})").find(s) ?: return false
        val name = m.groupValues[1].trim().trimEnd('。', '.', '哦', '呀', '吧', '呗')
        if (name.isEmpty()) return false
        Log.i("PetDebug", "本地直开：$name（不等小智）")
        // Only a successful open is remembered for the 6-second dedupe, and only then is the
        // client's current turn aborted.
        if (openAppRequest?.invoke(name) == true) {
            lastFallbackApp = name; lastFallbackAt = System.currentTimeMillis()
            c.sendAbort()   // 已本地打开，掐断小智本轮
        }
        // true even when the open failed, so onSpeech skips local action and form matching for
        // this line.
        return true   // 命中即视为已处理（即使没打开成功）
    }

    /** 内建命令词本地直演：命中动作词且动作包里有就先演，记下 lastToolAct 供云端重派时去重。 */
    private fun performActLocally(text: String) {
        // Runs alongside the cloud reply, which still plays. Negative phrases skip the action, and
        // so does a pack without it.
        val s = text.trim()
        if ("别跳" in s || "不要跳" in s || "不想跳" in s) return
        val hit = matchCommand(s) ?: return
        val act = hit.first
        val packs = getPacks()
        if (packs?.has(act) != true) return   // 包无此动作→不自演
        Log.i("PetDebug", "本地直演：$act（不等小智，云端应答照播）")
        lastToolAct = act; lastToolAt = System.currentTimeMillis()
        performCommand(act)
    }

    private fun stopNoSpeechTick() {
        xzNoSpeechTick?.let { main.removeCallbacks(it) }
        xzNoSpeechTick = null
    }

    /** 说话看门狗：话已停 30 秒仍未收尾就收摊（临时会话）或强制回倾听；未满 30 秒则顺延复查。 */
    private fun armTalkWatchdog() {
        // touchTts first, so quiet is measured from the moment of arming even when no audio has
        // come. Checks come after 30 s, then after the remaining quiet time plus 500 ms. Once the
        // pet has been quiet for 30 s, a proactive session is finished and a chat goes back to
        // listening.
        stopTalkWatchdog()
        touchTts()
        val runnable = object : Runnable {
            override fun run() {
                if (!active) return
                val quiet = ttsQuietMs()
                if (quiet < 30_000L) {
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

    /** 让执行方演动作 act（动作包里没有就不演）。 */
    private fun performCommand(act: String) {
        // Both flags keep finishIfReady from reopening the mic and stop taps from cutting in until
        // the performer reports done.
        val packs = getPacks()
        if (packs?.has(act) != true) return
        commandPerforming = true
        awaitPerformer = true
        runNow?.invoke(PetDirective(act, gap = 0f))
    }

    /** 执行形态目标；已是目标形态时不演，只记下待补说的提示。 */
    private fun performForm(goal: PetGoal) {
        // The 'already in this form' case plays nothing and leaves awaitPerformer clear, so the
        // note is spoken as soon as the turn ends.
        val becomeSmall = goal == PetGoal.ComeOut
        if (smallForm?.invoke() == becomeSmall) { pendingFormNote = if (becomeSmall) "我已经是小小的啦~" else "我本来就这么大呀~"; return }
        commandPerforming = true
        awaitPerformer = true
        runNow?.invoke(PetDirective("", goal, times = 1))
    }

    /**
     * The line shows in a bubble, and onDone runs after speakThen's estimated time.
     */
    private fun sayLineThen(line: String, onDone: () -> Unit) {
        runNow?.invoke(PetDirective("", chat = line))
        speakThen(line, onDone)
    }

    /** 语音与执行都结束后：有待补的形态提示先说完再回倾听，否则直接回倾听。 */
    private fun finishIfReady() {
        // Waits until both the speech and the performer are done. A pending form note is shown
        // first, with commandPerforming held true so taps are refused, and the mic reopens only
        // after the note's timer. When chat has ended by then, nothing more happens.
        if (ttsActive || awaitPerformer) return
        pendingFormNote?.let {
            pendingFormNote = null
            commandPerforming = true
            xz?.stopSpeaking()
            sayLineThen(it) { if (!active) return@sayLineThen; commandPerforming = false; listen(false) }
            return
        }
        commandPerforming = false
        listen(false)
    }

    /**
     * Every phrase contained in the text is a candidate, and the longest wins; a 4-character
     * phrase beats a 2-character one inside it. Among equal lengths, the earlier entry in
     * COMMAND_KEYWORDS wins.
     */
    private fun matchCommand(text: String): Triple<String, String, String>? =
        COMMAND_KEYWORDS.filter { text.contains(it.second) }.maxByOrNull { it.second.length }

    /**
     * Each list offers its longest contained phrase, and the longer of the two wins. A tie goes to
     * the small form; for example, two 2-character hits give ComeOut.
     */
    private fun matchFormCommand(text: String): Pair<PetGoal, String>? {
        val small = FORM_KEYWORDS_SMALL.filter { it in text }.maxByOrNull { it.length }
        val big = FORM_KEYWORDS_BIG.filter { it in text }.maxByOrNull { it.length }
        if (small == null && big == null) return null
        return when {   // 都命中取“最长关键词”=最具体的意图
            big != null && (small == null || big.length > small.length) -> PetGoal.GoHome to big
            small != null -> PetGoal.ComeOut to small
            else -> null
        }
    }

    /**
     * Runs on the main thread, because SpeechRecognizer must be created and used there. Any older
     * recognizer is destroyed first, so only one listens at a time.
     */
    private fun startRecognition() {
        main.post {
            if (!active) return@post

            recognizer?.destroy()
            recognizer = SpeechRecognizer.createSpeechRecognizer(appContext)
            recognizer?.setRecognitionListener(RecognitionCallbackListener(this@ChatController))

            recognizer?.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                }
            )
        }
    }

    /**
     * Counts consecutive silences. The first brings a prompt and another listen; the second ends
     * chat.
     */
    internal fun onSilence() {
        // 防打扰卡住：累计两次没人跟话→自动送小爱走。
        if (++silenceCount >= 2) { exit("呼~那我去忙啦"); return }
        // 第一次静默：温柔催一句，再继续听。
        runNow?.invoke(PetDirective("", null, "…你说呀~"))
        listen(false)
    }
    /**
     * Custom-AI path: speech stops the client's playback, a thinking line shows, and the request
     * runs on an IO coroutine. A reply that arrives after chat ended is dropped. A failed request
     * shows a retry line and listens again.
     */
    internal fun onHeard(text: String) {
        silenceCount = 0
        handlingUtterance = true
        stopNoSpeechTick()
        xz?.stopSpeaking()    // 用户一开口就停下自己的播放
        runNow?.invoke(PetDirective("", null, "让我想想…"))

        scope.launch(Dispatchers.IO) {
            val reply = askChat(text)
            main.post {
                if (!active) return@post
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
        // A blank say means no bubble, though speakThen still waits for a filler line.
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
        // Playable only when the packs hold this exact action name.
        val actionPlayable = reply2.action.isNotBlank() && getPacks()?.has(reply2.action) == true
        // An unknown action counts as shy, so the pet shows shyness rather than silently ignoring
        // the request.
        val shouldShy = reply2.shy || (reply2.action.isNotBlank() && !actionPlayable)
        // Form change, playable action and shy each set awaitPerformer, so listening waits for
        // onPerformerDone. The plain greet or blank branch does not wait.
        if (becomePkg != null) {
            awaitPerformer = true
            runNow?.invoke(PetDirective("", becomePkg, bubble, mood = 1))
        } else if (actionPlayable) {
            awaitPerformer = true
            runNow?.invoke(PetDirective(reply2.action, null, bubble, 0f))
        } else if (shouldShy && getPacks()?.has("shy") == true) {
            // 害羞：不会的动作或要求害羞时播 shy。
            awaitPerformer = true
            // When the model gave no say text, shy shows a default line.
            runNow?.invoke(PetDirective("shy", null, bubble ?: "呜…这个我不会啦", 0f))
        } else {
            val greet = if (getPacks()?.has("greet") == true) "greet" else ""
            runNow?.invoke(PetDirective(greet, null, bubble, 4f))
        }

        // 说话播完再听下一句；有表演者时等它演完再开听。
        val text = reply2.say.ifBlank { "嗯哼。" }
        speakThen(text) {
            if (active) {
                if (awaitPerformer) speakDoneWaitingPerformer = true   // 等表演者演完再开听
                else listen(false)
            }
        }
    }

    /**
     * Clears every session and turn flag before touching the client, so late client events find
     * chat inactive. In the hold, the turn is released with abort and the connection kept;
     * otherwise the client is closed. The recognizer is destroyed on the main thread, and the pet
     * gets a WakeUp directive, with the line as a bubble when it is non-blank.
     */
    internal fun exit(line: String?) {
        active = false
        brain.chatMode = false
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
        if (desktopHold) xz?.releaseTurn(true) else xz?.close()
        main.post {
            recognizer?.destroy()
            recognizer = null
        }

        if (!line.isNullOrBlank()) runNow?.invoke(PetDirective("", PetGoal.WakeUp, line, mood = 1))
        else runNow?.invoke(PetDirective("", PetGoal.WakeUp, mood = 1))
    }

    /**
     * Estimates speaking time as 320 ms a character plus 2 s; 10 characters give 5200 ms. onDone
     * runs only if chat is still active. After an exit, speaking stays true until the next listen
     * clears it.
     */
    private fun speakThen(text: String, onDone: () -> Unit) {
        speaking = true
        val ms = (text.length * 320f + 2000f).toLong()
        main.postDelayed({
            if (active) {
                speaking = false
                onDone()
            }
        }, ms)
    }

    /**
     * Blocking; called from IO coroutines. Returns null when the url or key is blank, when the
     * server answers non-2xx, or on any exception. The system message carries the optional owner
     * intro, the pet's current form and the action list, and the reply is capped at 200 tokens.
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
            val content = postChatCompletion(cfg, messages, 200) ?: return null
            parseReply(content)
        } catch (e: Exception) {
            Log.w("PetDebug", "对话请求异常: ${e.message}")
            null
        }
    }

    /**
     * say is at most 120 characters after parsing, and action may be empty. shy asks the pet to
     * show shyness.
     */
    private data class ChatReply(val say: String, val action: String, val shy: Boolean)

    // Takes the JSON object out of the model's reply; plain text or broken JSON becomes the spoken line.
    private fun parseReply(content: String): ChatReply? {
        /**
         * Newlines are flattened, and the text from the first '{' to the last '}' is parsed. For
         * example, 'ok {"say":"hi","action":"dance"} !' gives say "hi" and action "dance". With no
         * braces, or with JSON that fails to parse, the whole text becomes say, cut to 120
         * characters, with no action.
         */
        val t = content.replace("\n", " ").trim()
        if (t.isEmpty()) return null
        val s = t.indexOf('{'); val e = t.lastIndexOf('}')
        if (s < 0 || e <= s) return ChatReply(t.take(120), "", false)
        return runCatching {
            val obj = JSONObject(t.substring(s, e + 1))
            ChatReply(
                say = obj.optString("say").trim().take(120),
                action = obj.optString("action").trim(),
                shy = obj.optBoolean("shy", false),
            )
        }.getOrNull() ?: ChatReply(t.take(120), "", false)
    }

    /**
     * Embeds the pet name, the owner title, the offered actions and the form note. It asks for the
     * same say, action and shy JSON that parseReply reads.
     */
    private fun chatPrompt(petName: String, ownerTitle: String, actions: String, formNote: String): String =
        "你是住在用户手机桌面里的桌面宠物${petName}，正在和用户面对面语音聊天。" +
            "称呼用户为「${ownerTitle}」。\n" +
            "用户的话来自语音识别，可能有同音错字（如 舞/无/五、跳/调、抱/报、小/晓），" +
            "结合语境理解真实意图，不要纠正或提错字。\n" +
            "用户可能让你做动作表演，说法很随意（如 跳一段、来支舞、扭一段=跳舞；" +
            "笑一个、比个心、对我笑=开心地笑；转个圈、转一圈=转圈跳舞；" +
            "狂笑、捧腹大笑=边跳边大笑；伸个懒腰、舒展一下=伸懒腰；吓我一跳=吓一跳）。" +
            "可用动作：$actions 。这是全部能力，清单外的一律不会。\n" +
            "你还能切换大小形态：$formNote。用户让你变小、变成小人、变得小小的、缩小，就 action=\"small\"；" +
            "让你变大、变成大人、变得大大的、回家、回去，就 action=\"big\"；已经是那个形态就在 say 里说明、action 留空。\n" +
            "无论聊天还是被要求做动作，只返回 JSON：" +
            "{\"say\":\"台词\",\"action\":\"动作名或空\",\"shy\":false}\n" +
            "规则：①普通聊天/问答→action 空、say=回复，像面对面说话：口语化、俏皮、一两句短句" +
            "（尽量不超过25个字），不要列表引号表情，绝不说自己是AI；" +
            "②用户让你做动作且可用动作里有→action=该动作名（括号里的英文原名），say=简短答应的话；" +
            "③用户要的动作不在清单里→action 空、shy=true、say=害羞地承认自己不会（短）。"


    /**
     * Same as activePacks: the host's provider first, then the saved packs.
     */
    private fun getPacks(): FramePackSet? = activePacks

    // ===== 小智通道：客户端、就绪、主人笔记、桌面常驻连接 =====

    /** 取（必要时新建）小智客户端；同一控制器只用这一个。它的事件、MCP 工具与工具回调在这里接上。 */
    private fun getXz(): XiaozhiClient = xz ?: XiaozhiClient(appContext).also { c ->
        xz = c
        // The listener and tools are wired once, when the client is created. Later calls replace
        // only the owner note, the sound setting and the stock tool.
        c.listener = xzListener
        c.mcpControlTool = buildPetControlTool()
        c.mcpOpenAppTool = buildOpenAppTool()
        c.mcpStockTool = buildStockTool()
        c.onPetControl = { act -> handlePetControl(act) }
        // 本地刚直开过同一应用（6 秒内）就算已打开，不重复开
        c.onOpenApp = { app ->
            if (app == lastFallbackApp && System.currentTimeMillis() - lastFallbackAt < 6_000) true
            else openAppRequest?.invoke(app) == true
        }
        // The current quote text from the host, or null when no provider is set.
        c.onStockQuery = { stockQuoteNow?.invoke() }
    }

    /** 小智事件（主线程）：对话、临时会话与桌面常驻三种状态下各自收尾。 */
    private val xzListener = object : XiaozhiClient.Listener {
        // A proactive session takes precedence over chat. When neither is running, as in a plain
        // hold connect, only the timestamps and counters are reset.
        override fun onReady() {
            lastXzActivity = SystemClock.elapsedRealtime()
            xzActivateAttempts = 0
            holdConnectingAt = 0L
            when {
                proactiveMode -> onProactiveReady()
                active -> onXiaozhiReady()
            }
        }

        // TTS start turns the mic off and stops the no-speech timer even outside a session. The
        // talk pose and its watchdog apply only while a session is active.
        override fun onTtsStart() {
            lastXzActivity = SystemClock.elapsedRealtime()
            ttsActive = true
            xzListening = false
            stopNoSpeechTick()
            if (!active) return
            // 说话时摆 talk；有表演者在演就等它演完再摆（onPerformerDone）
            if (!awaitPerformer && activePacks?.has("talk") == true) runNow?.invoke(PetDirective("talk", null, null, 9999f))
            armTalkWatchdog()
        }

        // Each sentence marks audio activity. The text goes to the host only while a session is
        // active.
        override fun onTtsSentence(text: String) {
            touchTts()
            if (active) say?.invoke(text)
        }

        // In a hello sequence, only the voiced greet step's stop finishes the session and marks
        // hello done; silent steps move on by their timer. A single-line session finishes on its
        // first stop. In chat, the stop hands off to finishIfReady.
        override fun onTtsStop() {
            ttsActive = false
            touchTts()
            stopTalkWatchdog()
            if (proactiveMode) {
                when {
                    // 出声的招呼句播完：问候完成，收摊
                    proactiveHello && helloStep >= 0 && helloStep == helloGreetAt -> {
                        helloGreetSpoke = true
                        markHelloDone()
                        finishProactive()
                    }
                    // 单句主动发言播完
                    helloStep < 0 -> finishProactive()
                }
                return
            }
            if (active) finishIfReady()
        }

        // Ignored outside a user chat. Everything that can be done locally is tried first: opening
        // an app ends handling for this line, and otherwise a matched action and form are both
        // started. The client's own reply still plays.
        override fun onSpeech(text: String) {
            lastXzActivity = SystemClock.elapsedRealtime()
            if (!active || proactiveMode) return
            silenceCount = 0
            xzListening = false
            stopNoSpeechTick()
            handlingUtterance = true
            val c = xz ?: return
            // 本地能直接办的先办：开应用、演动作、变形；小智的应答照播
            if (openAppLocally(text, c)) return
            performActLocally(text)
            matchFormCommand(text)?.let { performForm(it.first) }
        }

        // Alerts are shown even when no session is active.
        override fun onAlert(msg: String) {
            if (msg.isNotBlank()) say?.invoke(msg)
        }

        // A proactive session is aborted and a chat ends with the message. With neither running,
        // the hold's next attempt is pushed 90 s out.
        override fun onError(msg: String) {
            Log.w("PetDebug", "小智: $msg")
            when {
                proactiveMode -> abortProactive()
                active -> exit(msg)
                else -> { holdConnectingAt = 0L; holdNextTryAt = SystemClock.elapsedRealtime() + HOLD_OTA_RETRY_MS }
            }
        }

        // The mic is treated as off while the client recovers, so no silence can be counted during
        // that time.
        override fun onRecovering() {
            xzListening = false
            stopNoSpeechTick()
        }

        // Counts a silence only in a user chat.
        override fun onSilence() {
            if (active && !proactiveMode) this@ChatController.onSilence()
        }

        // The code is shown only during a user chat; proactive sessions and the hold ignore it.
        override fun onActivate(code: String) {
            if (active && !proactiveMode) {
                runNow?.invoke(PetDirective("", null, "激活码 $code：请到 xiaozhi.me 控制台输入这个码绑定我"))
            }
        }
    }

    /** 小智连上并握手后：开麦听写，宠物摆出倾听的样子；一直没听到话就按静默处理。 */
    private fun onXiaozhiReady() {
        // Opens the mic with the listening pose. A 15-second timer counts one silence if no
        // speech, TTS or handling has started by then.
        if (!active) return
        xzListening = true
        val anim = listenAnim()
        runNow?.invoke(PetDirective(anim, null, null, 9999f))
        getXz().startSpeaking()
        stopNoSpeechTick()
        xzNoSpeechTick = Runnable {
            xzNoSpeechTick = null
            if (active && xzListening && !ttsActive && !handlingUtterance) {
                xzListening = false
                xz?.stopSpeaking()
                onSilence()
            }
        }.also { main.postDelayed(it, NO_SPEECH_MS) }
    }

    /** 放弃当前的临时会话：掐断小智本轮，再按临时会话收摊。 */
    private fun abortProactive() {
        // Cuts the client's current turn, then resets like any finished session.
        xz?.sendAbort()
        finishProactive()
    }

    /** 主人笔记（自我介绍 + 兴趣），随 MCP 工具清单下发；都为空时不报。 */
    private fun buildOwnerNote(): String? {
        // The names entry is always present, with default names when blank, so the joined text is
        // never empty; intro and interests are added only when non-blank. For example, blank intro
        // with interests "chess" gives two entries joined by "；".
        val cfg = config()
        val parts = listOfNotNull(
            "我叫${cfg.ownerTitle.trim().ifEmpty { "主人" }}，你叫${cfg.petName.trim().ifEmpty { "小雪" }}",
            cfg.ownerIntro.trim().takeIf { it.isNotEmpty() }?.let { "主人的自我介绍：$it" },
            cfg.interests.trim().takeIf { it.isNotEmpty() }?.let { "主人感兴趣的：$it" },
        )
        return parts.joinToString("；")
    }

    /** 桌面常驻：连接不在就补建（OTA 后连）；失败或未绑定时按间隔再试，连接中的宽限内不重复发起。 */
    private fun ensureHoldConnection() {
        // Skips when the hold is off, Xiaozhi is disabled, or the client is connected or
        // recovering. It also skips inside the 45-second grace of an attempt already in flight and
        // before holdNextTryAt.
        if (!desktopHold || !config().xiaozhi) return
        val client = getXz()
        if (client.isConnected() || client.isRecovering()) return
        val now = SystemClock.elapsedRealtime()
        if (holdConnectingAt > 0L && now - holdConnectingAt < CONNECT_GRACE_MS) return
        if (now < holdNextTryAt) return
        holdConnectingAt = now
        // Captured so that a result arriving after the hold restarted or ended can be recognised
        // and dropped.
        val gen = holdGen
        client.soundEnabled = config().xiaozhiChatSound
        client.mcpOwnerNote = buildOwnerNote()
        client.fetchOta(config().xiaozhiOta) { result ->
            main.post {
                // A result from an earlier hold window, or after the hold ended, is dropped.
                if (gen != holdGen || !desktopHold) return@post
                holdConnectingAt = 0L
                // Failure waits 90 s and an unbound device waits 5 minutes. A client that
                // connected meanwhile, for example through a proactive session, is left alone.
                when {
                    result == null -> holdNextTryAt = SystemClock.elapsedRealtime() + HOLD_OTA_RETRY_MS
                    result.activation != null -> holdNextTryAt = SystemClock.elapsedRealtime() + HOLD_UNBOUND_RETRY_MS
                    !client.isConnected() -> client.connect(result)
                }
            }
        }
    }

    // ===== 首次见面问候 / 绑定后教名字 =====

    /** 回到桌面时：还没打过招呼就打一次（会话中先记成待办，会话结束再打）。 */
    fun maybeFirstGreet(packs: FramePackSet?) {
        // Stops for good once hello is marked, and does nothing while the gate suppresses
        // greetings. During a chat or session, the greet is queued for finishProactive instead.
        if (helloDoneMark.exists() || OneTapGreetGate.suppress) return
        // With Xiaozhi off, the custom AI must be usable.
        if (!config().xiaozhi && !available()) return
        if (active || proactiveMode) { greetPending = true; return }
        // One try a minute at most, so coming and going does not fire a request each time.
        val now = SystemClock.elapsedRealtime()
        if (lastGreetTryAt > 0L && now - lastGreetTryAt < 60_000L) return
        lastGreetTryAt = now
        startGreet(packs)
    }

    /** 打招呼：自定义 AI 生成一句；小智则发问候序列（名字和身份已教过时只发招呼句）。 */
    private fun startGreet(packs: FramePackSet?) {
        // Without Xiaozhi the custom AI writes the greeting. With Xiaozhi, only the greet step is
        // sent once both names and identity are marked taught; otherwise all three steps go.
        if (!config().xiaozhi) {
            if (available()) greetViaCustomAi(packs)
            return
        }
        val steps = if (teachDoneMark.exists() && namesDoneMark.exists()) listOf(GREET_SENTENCE) else helloSteps()
        startHelloFlow(steps, true, packs)
    }

    /**
     * 以临时会话发出一串问候口令；[withGreet] 时最后一句是出声的招呼，否则全部静默。
     * 已在对话或临时会话中则不发。
     */
    private fun startHelloFlow(steps: List<String>, withGreet: Boolean, packs: FramePackSet?) {
        // An empty list or a running chat or session stops it. For the full helloSteps list, names
        // is 0, identity is 1 and the voiced greet is 2. With withGreet false, helloGreetAt is -1
        // and every step is silent.
        if (steps.isEmpty() || active || proactiveMode) return
        packsArg = packs
        helloSeq = steps
        helloGreetAt = if (withGreet) steps.lastIndex else -1
        helloNamesAt = steps.indexOfFirst { it.startsWith("请记住我叫") }
        helloIdentityAt = steps.indexOf(IDENTITY_SENTENCE)
        proactiveFromTap = false
        proactiveBroadcastOnly = false
        proactiveText = null
        stopKeepAlive()
        resetTtsActivity()
        proactiveMode = true
        proactiveHello = true
        active = true
        silenceCount = 0
        brain.chatMode = true
        startProactiveConnect()
    }

    /** 绑定完成后：名字与身份还没教过就教一遍（连同招呼）。 */
    fun maybeTeachXiaozhi(packs: FramePackSet?) {
        // Stops once both markers exist. During a chat or session, the greet is queued.
        if (!config().xiaozhi || (teachDoneMark.exists() && namesDoneMark.exists())) return
        if (active || proactiveMode) { greetPending = true; return }
        startGreet(packs)
    }

    /** 一键配置教完名字后补一句招呼；会话中则记成待办。 */
    fun greetAfterTeachPending(packs: FramePackSet?) {
        // Sends only the voiced greet step. It stops once hello is marked and is queued while a
        // chat or session runs.
        if (!config().xiaozhi || helloDoneMark.exists()) return
        if (active || proactiveMode) { greetPending = true; return }
        startHelloFlow(listOf(GREET_SENTENCE), true, packs)
    }
}

/**
 * Posts one turn to the custom AI (OpenAI-compatible chat/completions) and returns the first
 * choice's message content; a non-2xx status is logged and gives null. I/O errors and a body of
 * another shape throw, for the caller's catch. Blocks: call it off the main thread.
 */
internal fun postChatCompletion(cfg: PetAiConfig, messages: JSONArray, maxTokens: Int): String? {
    // Temperature is fixed at 0.9; the model name and token cap come from the caller.
    val payload = JSONObject()
        .put("model", cfg.model).put("messages", messages)
        .put("temperature", 0.9).put("max_tokens", maxTokens)

    // Timeouts of 8 s to connect and 12 s per read, so a stalled server ends the call with an
    // exception rather than hanging the IO coroutine.
    val conn = (URL(cfg.url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8000; readTimeout = 12000
        doOutput = true
        setRequestProperty("Authorization", "Bearer ${cfg.key}")
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        // The body is written as UTF-8 JSON, matching the Content-Type set above.
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream may be null for some failures; the body is then empty, and only the status
        // is logged.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.let { stream -> BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() } }.orEmpty()
        if (code !in 200..299) { Log.w("PetDebug", "对话请求失败 code=$code ${body.take(120)}"); return null }
        // Only the first choice's message content is parsed. A body without that shape throws and
        // ends in the caller's catch.
        return JSONObject(body).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").optString("content")
    } finally {
        // Disconnects on every exit path, including a thrown parse or I/O error.
        conn.disconnect()
    }
}
