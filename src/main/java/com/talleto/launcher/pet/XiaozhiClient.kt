/*
 * Acts as a voice-chat client that fetches a connection config over HTTP, then connects either by
 * WebSocket alone or by MQTT for control plus AES-CTR encrypted UDP for audio. Microphone PCM is
 * encoded to Opus and streamed up, and downlink Opus is decoded by a playback thread into an
 * AudioTrack. Server JSON from either transport goes through handleServerJson, which drives turn
 * flags, MCP tool replies and listener callbacks. Volatile flags such as connected, aborted,
 * ttsFeedingDone, capturing and recovering coordinate the main looper, network callback threads,
 * the capture thread, the UDP receive thread and the playback thread. Callers run fetchOta, pass
 * its result to connect, wait for onReady, then use resetTurnFlags and startSpeaking each turn;
 * close ends everything.
 */
package com.talleto.launcher.pet

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject

/**
 * 小智服务端的 Android 端客户端。
 *
 *  - OTA：POST {otaUrl}，带 Device-Id(MAC)/Client-Id/User-Agent 等头，
 *    响应里的 websocket / mqtt / activation 段决定怎么建连。
 *  - 有 mqtt 段：控制走 MQTT，音频走 UDP（AES-CTR 加密）；否则走纯 WebSocket。
 *  - 连上后先发 hello，带 audio_params(format=opus,16000,1,60ms)，等服务端 hello 响应拿 session_id。
 *  - 上行：listen start(auto) → 二进制 Opus 流。
 *  - 下行：stt/tts 等 JSON 事件 + Opus 音频，Concentus 解码后 AudioTrack 播放。
 *  - WS 协议版本由 OTA 响应 version 字段决定（1=裸 Opus / 2=16 字节头 / 3=4 字节头）。
 */
class XiaozhiClient(
    @SuppressLint("StaticFieldLeak") private val appContext: Context,
) {
    /**
     * Every callback in this class reaches the listener through the main looper handler, so
     * implementations run on the main thread.
     */
    interface Listener {
        fun onReady()                       // 可上传音频了（连上 + hello 握手成功）
        fun onTtsStart()
        fun onTtsSentence(text: String)     // 服务端流式下发的句子（逐句字幕/气泡用）
        fun onTtsStop()
        fun onSpeech(text: String)
        fun onAlert(msg: String)             // 服务端告警
        fun onError(msg: String)
        /** 连接断开/失败 → 进入自动重连；此期间 isConnected=false，回调面板刷状态 */
        fun onRecovering()
        fun onSilence()
        fun onActivate(code: String)         // 服务端下发设备激活码
    }

    /**
     * Parsed OTA reply; fetchOta builds one only when the reply has an mqtt block or a websocket
     * block, and connect picks the transport from whether mqtt is null.
     */
    data class OtaResult(
        val url: String,
        val token: String,
        val version: Int,
        // 激活码（OTA 响应 activation.code，没有则为 null）
        val activation: String?,
        // mqtt 长连接：非空走 MQTT+UDP 音频管道，空走纯 WS
        val mqtt: MqttCfg?,
    )

    /** OTA 返回的 mqtt 块：设备身份信息 */
    data class MqttCfg(
        val endpoint: String,     // host:port（默认 8883）
        val clientId: String,
        val username: String,
        val password: String,
        val publishTopic: String, // 上行发布主题（如 device-server）
    )

    /**
     * Read when each posted callback runs, not when it was posted, so replacing it also redirects
     * callbacks already queued.
     */
    var listener: Listener? = null

    companion object { const val TAG = "PetDebug" }

    // ---- abort 标志：abort 之后才到的 tts 事件与音频一律丢弃，直到下一轮 resetTurnFlags ----
    @Volatile private var aborted = false

    // ----- 身份字段（持久化在 prefs，重连与重启都不变）-----
    private val prefs = appContext.getSharedPreferences("pet_xiaozhi", Context.MODE_PRIVATE)
    // One lock for every instance: two clients of a fresh install that read at once get the same value.
    val mac: String by lazy { synchronized(XiaozhiClient::class.java) {
        // Reuses the stored address so the server sees the same device across restarts; only the
        // first call on a fresh install generates one.
        prefs.getString("mac", null) ?: run {
            // Six random bytes, each written as two lowercase hex digits and joined by colons, in
            // the form xx:xx:xx:xx:xx:xx.
            val m = (0..5).joinToString(":") { String.format("%02x", (0..255).random()) }
            // apply updates the in-memory prefs at once and writes to disk in the background; the
            // new value is returned right away.
            prefs.edit().putString("mac", m).apply(); m
        }
    } }
    /**
     * Same pattern as mac, with a random UUID stored under client_id.
     */
    val clientId: String by lazy { synchronized(XiaozhiClient::class.java) {
        prefs.getString("client_id", null) ?: run {
            val c = java.util.UUID.randomUUID().toString()
            prefs.edit().putString("client_id", c).apply(); c
        }
    } }

    // ----- 连接状态 -----
    private var ws: WebSocket? = null
    /**
     * WebSocket framing version, set from the OTA version on every connectWs; packAudio and
     * unpackAudio switch on it.
     */
    private var protoVersion = 1
    /**
     * Empty until a server hello lands; MCP requests arriving while it is empty are parked in
     * pendingMcp.
     */
    var currentSessionId = ""
        private set
    /**
     * Guards notifyReady so one WebSocket connection reports ready once, whether onOpen or the
     * server hello comes first.
     */
    private var readySent = false

    // ----- 掉线静默重连 -----
    private var closedByUs = false       // 只有 close() 置 true
    /**
     * True between a drop and either a successful handshake or a give-up; reconnect runnables
     * check it and do nothing once it is cleared.
     */
    @Volatile private var recovering = false
    /**
     * Counts WebSocket reconnect tries in the current recovery; beginRecovery and notifyReady
     * reset it to zero.
     */
    private var wsAttempt = 0
    /**
     * Set by the handshake of each transport and cleared on loss, goodbye, teardown and close;
     * startSpeaking and sendSilentBurst refuse to run while it is false.
     */
    private var connected = false

    /**
     * When false, downlink audio is dropped before decoding and tts start launches no playback;
     * text events still reach the listener.
     */
    @Volatile var soundEnabled = true

    // ----- 上行采集 -----
    private var capturing = false
    /**
     * Runs listener callbacks and delayed reconnect work on the main looper; close removes
     * everything this handler has queued.
     */
    private val main = Handler(Looper.getMainLooper())
    private var audioThread: Thread? = null

    // ----- 下行播放 -----
    private var ttsTrack: AudioTrack? = null
    private var ttsDecoder: MediaCodec? = null
    // 服务端 Opus 下行采样率：默认 24000，hello 响应会覆盖
    @Volatile private var serverSampleRate = 24000
    /**
     * Opus frames from network threads waiting for the playback thread; a lock-free queue so
     * producers and the consumer share no lock.
     */
    private val ttsQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Tells the playback thread to finish once the queue drains; it also makes both audio receive
     * paths drop incoming frames.
     */
    @Volatile private var ttsFeedingDone = false   // 服务端 tts.stop 收到 = 不会再有新帧入队
    /**
     * Set and cleared only by startTtsPlaybackIfNeeded and its thread, so at most one playback
     * thread runs at a time.
     */
    @Volatile private var ttsPlaying = false

    /**
     * The flag alone is not enough: the active transport object must also exist, either an MQTT
     * client that reports connected or a non-null WebSocket.
     */
    fun isConnected(): Boolean = connected && (mqtt?.isConnected == true || ws != null)

    fun isRecovering(): Boolean = recovering

    /** 连接断了 → 进入恢复中，交给重连 */
    private fun beginRecovery(reason: String) {
        // Setting this first lets connection callbacks that fire during recovery skip starting a
        // second recovery.
        recovering = true
        wsAttempt = 0
        capturing = false           // 断线瞬间可能正在录音，别继续上传
        // 断线前排队的语音一律丢掉
        ttsFeedingDone = true
        Log.w(TAG, "$reason，自动重连中")
        main.post { if (!closedByUs) listener?.onRecovering() }
        // Only the MQTT path schedules its own retry here; on the WebSocket path the caller
        // follows up with scheduleWsReconnectAttempt.
        if (mqtt != null) {
            // MQTT+UDP 管道：重连 = 全新 MQTT 会话
            main.postDelayed({
                if (closedByUs || !recovering) return@postDelayed
                val ota = lastOta ?: return@postDelayed
                Log.i(TAG, "MQTT 自动重连（全新连接）")
                // The old client and UDP socket are torn down first so the new session starts from
                // clean state.
                teardownMqtt()
                // connectMqtt blocks on network waits, so it gets a fresh thread; if the last OTA
                // result has no mqtt block the WebSocket path is used instead.
                ota.mqtt?.let { mqtt -> Thread { connectMqtt(mqtt) }.start() }
                    ?: connectWs(ota.url, ota.token, ota.version)   // mqtt 块没了走 WS
            }, 3000L)
            // MQTT 重连看门狗：30s 内没重连上就报错 + 清恢复态，主人双击可重新建连
            main.postDelayed({
                // Only one MQTT retry is scheduled per recovery; if connected is still false after
                // 30 s, this ends recovery and asks the user to try again.
                if (closedByUs || !recovering || connected) return@postDelayed
                recovering = false
                Log.w(TAG, "MQTT 重连看门狗超时")
                listener?.onError("小智网络重连超时，双击我再来一次")
            }, 30000L)
        }
    }

    /**
     * udpOpen goes false before the socket closes, so the receive thread treats the resulting
     * exception as shutdown and does not log it.
     */
    private fun teardownMqtt() {
        connected = false
        udpOpen = false
        try { udpSock?.close() } catch (_: Exception) {}
        udpSock = null
        try { mqtt?.disconnect() } catch (_: Exception) {}
        try { mqtt?.close() } catch (_: Exception) {}
        mqtt = null
    }

    /**
     * Called after each WebSocket failure or close not caused by close(); each call books one
     * delayed connectWs until three tries are used.
     */
    private fun scheduleWsReconnectAttempt() {
        if (closedByUs || !recovering) return
        // Example: the first drop gives attempt 1, its failure gives 2, then 3; a fourth failure
        // yields 4 and recovery is abandoned.
        val attempt = ++wsAttempt
        if (attempt > 3) {
            recovering = false
            Log.w(TAG, "WS 自动重连 3 次仍失败")
            main.post { listener?.onError("小智重连失败，双击我再来一次") }
            return
        }
        // Three-second pause before each retry; the runnable re-checks state because close or a
        // successful handshake may happen in between.
        main.postDelayed({
            if (closedByUs || !recovering) return@postDelayed
            val ota = lastOta ?: return@postDelayed
            Log.i(TAG, "WS 自动重连第 $attempt 次")
            connectWs(ota.url, ota.token, ota.version)
        }, 3000L)
    }

    /** 握手成功后统一收敛：恢复态清零 + 对外报 onReady（首连/重连同一出口） */
    private fun notifyReady() {
        // Clearing recovery here stops pending retries and the MQTT watchdog from acting on a
        // connection that is now up.
        recovering = false
        wsAttempt = 0
        main.post { if (!closedByUs) listener?.onReady() }
    }

    /** 上次连接用的 OTA 结果：仅供内部自动重连复用 */
    private var lastOta: OtaResult? = null

    // ----- 上行采集 -----
    private var audioRecord: AudioRecord? = null
    private var encoder: android.media.MediaCodec? = null
    /**
     * Frames read in the current capture turn; it drives both encoder timestamps and uplink packet
     * timestamps.
     */
    private var chunks = 0
    /**
     * Loudest per-frame RMS of the turn, logged when capture ends.
     */
    private var maxRms = 0.0
    // UDP 接收线程（MQTT+UDP 音频管道）
    private var udpThread: Thread? = null

    // ----- OTA -----
    /** 拉配置。拿不到就回 null。 */
    fun fetchOta(otaUrl: String, cb: (OtaResult?) -> Unit) {
        // The HTTP request blocks, so it runs on its own thread; the result, possibly null, is
        // posted back to the main thread.
        Thread {
            val result = try {
                // The body identifies the device with the persisted mac and client id, so the
                // config is tied to this install.
                val payload = mapOf(
                    "mac_address" to mac,
                    "uuid" to clientId,
                    "language" to "zh-CN",
                    "application" to mapOf("version" to "1.0.0", "name" to "boundless-launcher"),
                    "board" to mapOf("type" to "android-launcher", "name" to "android-launcher")
                )
                // Connect timeout 8 s, read timeout 15 s; Device-Id and Client-Id repeat the body
                // identity as headers.
                val conn = (URL(otaUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000; readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Device-Id", mac)
                    setRequestProperty("Client-Id", clientId)
                    setRequestProperty("Activation-Version", "1")
                    setRequestProperty("User-Agent", "boundless-launcher/1.0.0")
                    setRequestProperty("Accept-Language", "zh-CN")
                }
                conn.outputStream.use { it.write(JSONObject(payload).toString().toByteArray()) }
                val code = conn.responseCode
                // Non-2xx replies come on the error stream, which may be null, hence the safe
                // calls and orEmpty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                conn.disconnect()

                // Any non-2xx code yields null; only the first 160 characters of the body are
                // logged.
                if (code !in 200..299) {
                    Log.w(TAG, "OTA 失败 code=$code ${body.take(160)}"); null
                } else {
                    val json = JSONObject(body)
                    Log.i(TAG, "OTA 响应字段: ${json.keys().asSequence().joinToString(",")}")
                    // 激活码
                    val activation = json.optJSONObject("activation")?.optString("code")
                        ?.takeIf { it.isNotEmpty() }

                    // An mqtt block counts only when endpoint, client_id and password are all
                    // non-empty; username may be empty and publish_topic defaults to
                    // device-server.
                    val mqttObj = json.optJSONObject("mqtt")
                    val mqtt = mqttObj?.let {
                        val endpoint = it.optString("endpoint")
                        val cid = it.optString("client_id")
                        val pwd = it.optString("password")
                        if (endpoint.isEmpty() || cid.isEmpty() || pwd.isEmpty()) null
                        else MqttCfg(endpoint, cid, it.optString("username"), pwd,
                            it.optString("publish_topic", "device-server"))
                    }
                    // The websocket block is optional when mqtt is present; url and token then
                    // default to empty strings and version to 1.
                    val ws = json.optJSONObject("websocket")
                    // An activation code alone produces no result, so the caller gets null even if
                    // a code was sent.
                    if (mqtt == null && ws == null) null   // 激活码不单独构成一次成功连接
                    else OtaResult(
                        url = ws?.optString("url", "") ?: "",
                        token = ws?.optString("token") ?: "",
                        version = ws?.optInt("version", 1) ?: 1,
                        activation = activation,
                        mqtt = mqtt,
                    )
                }
            } catch (e: Exception) { Log.w(TAG, "OTA 异常: ${e.message}"); null }
            // Parsing and I/O exceptions also end as null, so the callback still runs once on the
            // main thread.
            main.post { cb(result) }
        }.start()
    }

    // ----- 建连 -----
    fun connect(ota: OtaResult) {
        // Kept so automatic reconnects reuse the same endpoint and credentials without another OTA
        // fetch.
        lastOta = ota
        closedByUs = false
        aborted = false
        // MQTT wins when present; the WebSocket fields of the same result are used only when mqtt
        // is null.
        if (ota.mqtt != null) {
            Thread { connectMqtt(ota.mqtt) }.start()
        } else {
            connectWs(ota.url, ota.token, ota.version)   // 无 mqtt 块走纯 WS
        }
    }

    /**
     * Also the reconnect entry point: each call discards the previous socket and resets
     * per-connection state before opening a new one.
     */
    private fun connectWs(url: String, token: String, version: Int) {
        protoVersion = version
        // cancel drops the old socket at once; its later callbacks are then filtered out by the w
        // != ws checks.
        try { ws?.cancel() } catch (_: Exception) {}   // 残留 WS 先彻底拆除
        ws = null
        connected = false
        readySent = false
        closedByUs = false
        // A new OkHttp client is built for every connection attempt.
        val client = OkHttpClient.Builder().build()
        // Authorization is sent as-is when the token already contains a space, such as Bearer abc;
        // otherwise a Bearer prefix is added, so abc becomes Bearer abc.
        val req = Request.Builder()
            .url(url)
            .header("Authorization", if (token.contains(' ')) token else "Bearer $token")
            .header("Protocol-Version", protoVersion.toString())
            .header("Device-Id", mac)
            .header("Client-Id", clientId)
            .build()
        Log.i(TAG, "WS 连接: $url device=$mac client=$clientId " +
                "proto=v$protoVersion tokenLen=${token.length}")
        // OkHttp invokes these callbacks on its own threads, not on the main thread.
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(w: WebSocket, r: Response) {
                // A mismatch means connectWs has since replaced this socket.
                if (w != ws) return   // 已被替换的旧连接，忽略
                Log.i(TAG, "WS 已连上，发 hello v$protoVersion")
                val hello = JSONObject()
                    .put("type", "hello")
                    .put("version", protoVersion)
                    .put("transport", "websocket")
                    .put("audio_params", JSONObject()
                        .put("format", "opus")
                        .put("sample_rate", 16000)
                        .put("channels", 1)
                        .put("frame_duration", 60))
                // The hello announces uplink audio as 16 kHz mono Opus in 60 ms frames, matching
                // what startSpeaking and sendSilentBurst produce.
                w.send(hello.toString())
                // On this path the client counts as connected and ready as soon as its hello is
                // sent, before the server reply supplies session_id.
                connected = true
                if (!readySent) { readySent = true; notifyReady() }
            }
            override fun onMessage(w: WebSocket, text: String) {
                // Text frames that are not JSON are ignored.
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (o.optString("type") == "hello") {
                    // A server hello refreshes the session id and may change the downlink sample
                    // rate.
                    currentSessionId = o.optString("session_id")
                    connected = true
                    // 以服务端 hello 响应里的 audio_params 为准
                    o.optJSONObject("audio_params")?.optInt("sample_rate")?.takeIf { it > 0 }?.let {
                        // Only positive rates replace the stored one; zero or an absent field
                        // keeps the previous value.
                        if (it != serverSampleRate) { serverSampleRate = it
                            Log.i(TAG, "服务端下行采样率=$serverSampleRate Hz") } }
                    Log.i(TAG, "小智握手成功 session=$currentSessionId")
                    // 补答 hello 前到的 MCP 请求
                    if (pendingMcp.isNotEmpty()) { val queued = pendingMcp.toList(); pendingMcp.clear(); queued.forEach { replyMcp(it) } }
                    // Normally readySent is already true from onOpen, so ready is not reported
                    // twice.
                    if (!readySent) { readySent = true; notifyReady() }
                } else handleServerJson(text)
            }
            override fun onMessage(w: WebSocket, bytes: ByteString) {
                // The timestamp is taken before the drop checks, so lastAudioAt reflects arriving
                // audio even when it is discarded.
                lastAudioAtMs = android.os.SystemClock.elapsedRealtime()
                // The check runs before playback starts, so discarded frames never spin up a
                // playback thread.
                if (ttsFeedingDone || aborted || !soundEnabled) return  // 本轮已 stop / 已 abort / 主人关声：丢弃
                // Starting playback clears the queue and resets ttsFeedingDone, so this frame is
                // queued into a fresh turn.
                startTtsPlaybackIfNeeded()
                val opus = unpackAudio(bytes.toByteArray())
                // Messages too short for the protocol header unpack to an empty array, which is
                // not queued.
                if (opus.isNotEmpty()) ttsQueue.add(opus)
            }
            // Failures of replaced sockets are ignored so an old socket cannot push the new one
            // into recovery.
            override fun onFailure(w: WebSocket, t: Throwable, resp: Response?) {
                if (w != ws) return   // 旧连接晚到的 failure，别动新连接
                connected = false
                Log.w(TAG, "WS 失败: ${t.message}")
                if (closedByUs) return
                // The first failure starts recovery; failures of reconnect attempts only advance
                // the attempt counter.
                if (!recovering) beginRecovery("小智连接失败（${t.message ?: "网络异常"}）")  // 重连中再失败只按次数继续试
                scheduleWsReconnectAttempt()
            }
            // Answers the server's close frame with a normal close so onClosed follows and
            // recovery can start there.
            override fun onClosing(w: WebSocket, code: Int, reason: String) {
                w.close(1000, null)
            }
            // Same recovery logic as onFailure, for when the server ends the connection cleanly.
            override fun onClosed(w: WebSocket, code: Int, reason: String) {
                if (w != ws) return   // 晚到的旧关闭回调，同 failure
                connected = false
                Log.i(TAG, "WS 被关闭 code=$code reason=$reason")
                if (closedByUs) return
                if (!recovering) beginRecovery("小智连接被服务端断开（code=$code）")
                scheduleWsReconnectAttempt()
            }
        })
    }

    // ===== MQTT + UDP 音频管道 =====
    // 控制走 MQTT（ssl，默认 8883），音频走 UDP（AES-CTR 加密，hello 响应协商 key/nonce）。
    private var mqtt: MqttAsyncClient? = null
    /**
     * Overwritten from the OTA publish_topic on each connectMqtt; publish sends every uplink MQTT
     * message to this topic.
     */
    private var mqttTopicOut = "device-server"   // 上行发布主题（OTA mqtt 块给的 publish_topic）
    /**
     * Latches for threads waiting on a server hello; the hello branch of handleServerJson counts
     * all of them down.
     */
    private val helloWaiters = java.util.concurrent.ConcurrentLinkedQueue<java.util.concurrent.CountDownLatch>()
    /**
     * Loop condition of the UDP receive thread; clearing it stops the thread within the 1 s socket
     * timeout.
     */
    @Volatile private var udpOpen = false
    private var udpSock: java.net.DatagramSocket? = null
    private var udpAddr: java.net.InetAddress? = null
    private var udpPort = 0
    private var aesKey: javax.crypto.spec.SecretKeySpec? = null
    /**
     * 16-byte base from the server hello; each uplink packet copies it and overwrites the length,
     * timestamp and sequence fields to form both header and CTR IV.
     */
    private var nonceBase = ByteArray(16)
    /**
     * Reset to 0 when UDP opens and incremented before each send, so the first packet carries 1.
     */
    private var localSeq = 0     // 上行序号（保证 CTR nonce 唯一）
    /**
     * Highest downlink sequence accepted so far; reset to 0 in openUdp.
     */
    @Volatile private var remoteSeq = 0L   // 下行序号：丢弃重放/乱序的过期包

    /**
     * Runs off the main thread: it blocks up to 15 s for the connect and then through the hello
     * handshake.
     */
    private fun connectMqtt(cfg: MqttCfg) {
        try {
            val endpoint = cfg.endpoint
            // Example: host:1883 gives port 1883, while host alone or host:abc gives 8883.
            val (host, port) = if (':' in endpoint) {
                val parts = endpoint.split(':')
                parts[0] to (parts[1].toIntOrNull() ?: 8883)
            } else endpoint to 8883
            Log.i(TAG, "MQTT 连接: $host:$port client=${cfg.clientId.take(24)}…")
            mqttTopicOut = cfg.publishTopic
            // ssl scheme with in-memory persistence; a clean session is requested below, so no
            // state needs to survive a restart.
            val c = MqttAsyncClient("ssl://$host:$port", cfg.clientId, MemoryPersistence())
            mqtt = c
            c.setCallback(object : MqttCallbackExtended {
                override fun connectionLost(cause: Throwable?) {
                    Log.w(TAG, "MQTT 断开: ${cause?.message}")
                    connected = false
                    // A loss during recovery or after close starts no second recovery; the pending
                    // retry or watchdog handles it.
                    if (closedByUs || recovering) return
                    beginRecovery("小智连接断开（${cause?.message ?: "网络异常"}）")
                }
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // A null message is dropped; the payload is decoded with the default charset,
                    // which is UTF-8 on Android.
                    val text = String(message?.payload ?: return)
                    Log.i(TAG, "MQTT 收: $topic ${text.take(140)}")
                    try { handleServerJson(text) }
                    catch (e: Exception) { Log.w(TAG, "MQTT 消息处理异常: ${e.message}") }
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {}
            })
            // Keep-alive 240 s and connect timeout 15 s; the library's own reconnect stays off so
            // drops go through beginRecovery.
            val opts = MqttConnectOptions().apply {
                userName = cfg.username
                password = cfg.password.toCharArray()
                isCleanSession = true
                keepAliveInterval = 240
                connectionTimeout = 15
                isAutomaticReconnect = false   // 重连走 beginRecovery 统一路径（与 WS 一致）
            }
            // Blocks this thread until connected or 15 s pass; a failure or timeout throws into
            // the catch below.
            c.connect(opts).waitForCompletion(15000)
            // Ready is reported only when the hello exchange and UDP setup succeed; handshake
            // failures have already posted their own error.
            if (handshakeMqtt(c)) notifyReady()
        } catch (e: Exception) {
            Log.w(TAG, "MQTT 连接异常: ${e.message}")
            main.post { listener?.onError("连不上小智服务：${e.message ?: "网络异常"}") }
        }
    }

    /** 订阅回传主题 → 发 hello → 等服务端 hello 响应 → 开 UDP；成功返回 true */
    private fun handshakeMqtt(c: MqttAsyncClient): Boolean {
        // Runs on the connectMqtt thread right after connect and returns only after the server
        // hello is handled or 10 s pass.
        try {
            currentSessionId = ""  // 全新握手，先清掉旧 session
            // The reply topic comes from the mac at QoS 0, e.g. AA:BB:CC:DD:EE:FF becomes
            // devices/p2p/aa_bb_cc_dd_ee_ff.
            val subRc = c.subscribe("devices/p2p/${mac.lowercase().replace(":", "_")}", 0)
            // Subscribing before publishing hello keeps the server's reply from arriving on a
            // topic not yet subscribed.
            subRc.waitForCompletion(5000)   // 订阅完成再发 hello（应答走这个主题）
            Log.i(TAG, "MQTT 订阅 devices/p2p/${mac.lowercase().replace(":", "_")} 完成 granted=${subRc.grantedQos?.contentToString()}，发 hello(transport=udp)")
            val hello = JSONObject()
                .put("type", "hello").put("version", 3).put("transport", "udp")
                .put("audio_params", JSONObject()
                    .put("format", "opus").put("sample_rate", 16000)
                    .put("channels", 1).put("frame_duration", 60))
            // The MQTT callback thread counts this down when a valid udp hello arrives.
            val latch = java.util.concurrent.CountDownLatch(1)
            // Clearing first keeps latches from earlier handshakes out of the set.
            helloWaiters.clear(); helloWaiters.add(latch)
            publish(hello.toString())
            Log.i(TAG, "MQTT hello 已发布，等应答（10s）")
            // A hello that fails validation is never counted down, so it also ends here as a
            // timeout after 10 s.
            if (!latch.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                Log.w(TAG, "MQTT hello 等待超时"); main.post { listener?.onError("小智服务没应答（hello 超时）") }; return false
            }
            // connected is set by handleMqttHello only after the udp block parsed correctly.
            if (!connected) { main.post { listener?.onError("小智握手失败") }; return false }
            // UDP opens only after key, nonce, address and port are stored, since openUdp and
            // sendUdpAudio read them.
            openUdp()
            Log.i(TAG, "MQTT 握手完成 session=$currentSessionId udp=$udpAddr:$udpPort")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "MQTT 握手异常: ${e.message}")
            main.post { listener?.onError("小智握手失败：${e.message ?: "网络异常"}") }
            return false
        }
    }

    /**
     * Does nothing without a client, which also makes sendControl a no-op when neither transport
     * exists.
     */
    private fun publish(json: String) {
        val c = mqtt ?: return
        // QoS 0, not retained; errors are only logged.
        try { c.publish(mqttTopicOut, json.toByteArray(), 0, false) }
        catch (e: Exception) { Log.w(TAG, "MQTT 发布失败: ${e.message}") }
    }

    /** MQTT hello 响应：带 session_id + udp{server,port,key,nonce} */
    private fun handleMqttHello(o: JSONObject): Boolean {
        // This client asked for udp transport, so any other answer fails the handshake.
        if (o.optString("transport") != "udp") {
            Log.w(TAG, "MQTT hello transport 异常: ${o.optString("transport")}"); return false
        }
        // The session id is stored before the udp checks, so queued MCP requests are answered even
        // if the udp part later fails.
        currentSessionId = o.optString("session_id")
        // 补答 hello 前到的 MCP 请求
        if (pendingMcp.isNotEmpty()) {
            val queued = pendingMcp.toList(); pendingMcp.clear()
            Log.i(TAG, "MCP 补答 ${queued.size} 条早于 hello 的请求")
            queued.forEach { replyMcp(it) }
        }
        // hello 响应带的下行采样率
        o.optJSONObject("audio_params")?.optInt("sample_rate")?.takeIf { it > 0 }?.let {
            serverSampleRate = it; Log.i(TAG, "服务端下行采样率=$serverSampleRate Hz")
        }
        // A missing udp block, an empty server, a non-positive port, or a key or nonce not exactly
        // 16 bytes all fail the handshake.
        val udp = o.optJSONObject("udp") ?: run {
            Log.w(TAG, "MQTT hello 缺 udp 段"); return false
        }
        val server = udp.optString("server")
        val port = udp.optInt("port")
        // Odd-length hex gives null and fails the handshake.
        val key = hexToBytes(udp.optString("key")) ?: return false
        val nonce = hexToBytes(udp.optString("nonce")) ?: return false
        if (server.isEmpty() || port <= 0 || key.size != 16 || nonce.size != 16) {
            Log.w(TAG, "MQTT hello udp 段不合法 server=$server port=$port key=${key.size}B nonce=${nonce.size}B")
            return false
        }
        // getByName may need a DNS lookup, which here runs on the MQTT callback thread.
        udpAddr = java.net.InetAddress.getByName(server); udpPort = port
        aesKey = javax.crypto.spec.SecretKeySpec(key, "AES"); nonceBase = nonce
        // Marks success for handshakeMqtt, which checks this flag after the latch releases.
        connected = true
        return true
    }

    /** 建 UDP socket 和收包线程 */
    private fun openUdp() {
        // Without a resolved server address nothing is opened.
        val addr = udpAddr ?: return
        // A connected datagram socket needs no address on send and receives only from that peer;
        // receive wakes every 1 s to recheck udpOpen.
        val s = java.net.DatagramSocket().apply { soTimeout = 1000; connect(addr, udpPort) }
        // Both sequence counters restart with each socket, matching the fresh session.
        udpSock = s; udpOpen = true; localSeq = 0; remoteSeq = 0
        // Receive loop: check the header, reject old sequences, decrypt with the header as CTR IV
        // and queue the Opus frame for playback.
        udpThread = Thread {
            val buf = ByteArray(4096)
            while (udpOpen) {
                val p = java.net.DatagramPacket(buf, buf.size)
                try {
                    s.receive(p)
                    // Datagrams of 16 bytes or less, or whose first byte is not 0x01, are skipped.
                    if (p.length <= 16 || buf[0].toInt() != 0x01) continue
                    // Payload length is big-endian in bytes 2-3, e.g. 0x01 0x2C gives 300.
                    val payloadLen = ((buf[2].toInt() and 0xFF) shl 8) or (buf[3].toInt() and 0xFF)
                    // Bytes 12-15 hold a big-endian unsigned sequence number, read into a Long so
                    // values above 2^31 stay positive.
                    var incomingSeq = 0L; for (i in 12..15) incomingSeq = (incomingSeq shl 8) or (buf[i].toLong() and 0xFF)
                    // The datagram must be exactly header plus declared payload; e.g. payloadLen
                    // 300 needs a 316-byte packet.
                    if (p.length != 16 + payloadLen) continue
                    // 丢弃重放/乱序的过期包
                    if (incomingSeq <= remoteSeq) continue
                    // The sequence advances before the mute and abort checks, so dropped packets
                    // still count as seen.
                    remoteSeq = incomingSeq
                    lastAudioAtMs = android.os.SystemClock.elapsedRealtime()
                    // Muted, aborted or finished turns drop the payload without decrypting it.
                    if (ttsFeedingDone || aborted || !soundEnabled) continue
                    val key = aesKey ?: continue
                    // The whole 16-byte header doubles as the AES-CTR IV, mirroring sendUdpAudio.
                    val iv = buf.copyOfRange(0, 16)
                    val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, javax.crypto.spec.IvParameterSpec(iv))
                    // CTR output has the same length as its input, so the plaintext is payloadLen
                    // bytes of Opus.
                    val opus = cipher.doFinal(buf, 16, payloadLen)
                    startTtsPlaybackIfNeeded()
                    if (opus.isNotEmpty()) ttsQueue.add(opus)
                } catch (_: java.net.SocketTimeoutException) {
                } catch (e: Exception) { if (udpOpen) Log.w(TAG, "UDP 收包异常: ${e.message}") }
            }
            Log.i(TAG, "UDP 收包线程退出")
        }.apply { start() }
    }

    /** 上行音频走 UDP：AES-CTR 加密 + 16 字节包头 */
    private fun sendUdpAudio(opus: ByteArray, timestampMs: Long) {
        // Needs both the key from the hello and an open socket; otherwise the frame is dropped.
        val key = aesKey ?: return
        val sock = udpSock ?: return
        try {
            // Incremented before the header is built so every packet of a session gets a distinct
            // IV, which CTR requires.
            localSeq++
            // 包头取 hello 协商的 nonce，2-3 写 payload 长度，8-11 写 timestamp，12-15 写序号
            val iv = nonceBase.copyOf()
            // Payload length goes big-endian into bytes 2-3, e.g. a 120-byte frame writes 0x00
            // 0x78.
            iv[2] = ((opus.size shr 8) and 0xFF).toByte(); iv[3] = (opus.size and 0xFF).toByte()
            // putBe32 keeps only the low 32 bits, so timestamps and sequence numbers wrap past
            // 2^32.
            putBe32(iv, 8, timestampMs); putBe32(iv, 12, localSeq.toLong())
            val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, javax.crypto.spec.IvParameterSpec(iv))
            val enc = cipher.doFinal(opus)
            // Layout is the 16-byte IV in clear followed by the ciphertext, the same layout the
            // receive loop checks.
            val pkt = ByteArray(16 + enc.size)
            iv.copyInto(pkt); enc.copyInto(pkt, 16)
            sock.send(java.net.DatagramPacket(pkt, pkt.size))
        } catch (e: Exception) { Log.w(TAG, "UDP 发送异常: ${e.message}") }
    }

    /**
     * Writes the low 32 bits of v big-endian, e.g. 300 becomes 00 00 01 2C.
     */
    private fun putBe32(b: ByteArray, off: Int, v: Long) {
        b[off] = ((v shr 24) and 0xFF).toByte(); b[off + 1] = ((v shr 16) and 0xFF).toByte()
        b[off + 2] = ((v shr 8) and 0xFF).toByte(); b[off + 3] = (v and 0xFF).toByte()
    }
    /**
     * Writes the low 16 bits of v big-endian.
     */
    private fun putBe16(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v shr 8) and 0xFF).toByte(); b[off + 1] = (v and 0xFF).toByte()
    }

    // ----- WS 音频封包：v2 = 16 字节头（version/type/reserved/timestamp/长度），v3 = 4 字节头，其余裸 Opus -----
    private fun packAudio(payload: ByteArray, ptsMs: Long): ByteArray = when (protoVersion) {
        // v2 header: bytes 0-1 hold 2, 2-7 zero, 8-11 the timestamp in ms, 12-15 the payload
        // length; a 100-byte frame at 120 ms makes a 116-byte message.
        2 -> ByteArray(16 + payload.size).also { b ->
            putBe16(b, 0, 2); putBe16(b, 2, 0)
            putBe32(b, 4, 0L); putBe32(b, 8, ptsMs); putBe32(b, 12, payload.size.toLong())
            payload.copyInto(b, 16)
        }
        // v3 header: two zero bytes, then the payload length in bytes 2-3; 200 bytes give 00 00 00
        // C8 and a 204-byte message.
        3 -> ByteArray(4 + payload.size).also { b ->
            b[0] = 0; b[1] = 0
            b[2] = ((payload.size shr 8) and 0xFF).toByte(); b[3] = (payload.size and 0xFF).toByte()
            payload.copyInto(b, 4)
        }
        else -> payload
    }

    /**
     * Reverses packAudio for downlink; unknown versions pass data through as raw Opus.
     */
    private fun unpackAudio(data: ByteArray): ByteArray = when (protoVersion) {
        // The declared length is capped by the real size, so a 50-byte message declaring 100
        // yields bytes 16 to 49.
        2 -> if (data.size > 16) {
            var len = 0
            for (i in 12..15) len = (len shl 8) or (data[i].toInt() and 0xFF)
            data.copyOfRange(16, minOf(len + 16, data.size))
        } else ByteArray(0)
        // Same capping with a 4-byte header; a message of 4 bytes or less yields an empty array.
        3 -> if (data.size > 4) {
            val end = (((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)) + 4
            data.copyOfRange(4, minOf(end, data.size))
        } else ByteArray(0)
        else -> data
    }

    // ----- server JSON -----
    private fun handleServerJson(text: String) {
        // Shared by non-hello WebSocket text frames and every MQTT message; non-JSON and unknown
        // types are ignored.
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (o.optString("type")) {
            "system" -> {
                val command = o.optString("command")
                // Only the activate command is handled; the code is passed on even when empty.
                if (command == "activate") {
                    val code = o.optString("code")
                    Log.i(TAG, "服务端下发激活码: $code")
                    main.post { listener?.onActivate(code) }
                }
            }
            "mcp" -> {
                // MCP 请求：必须回 mcp 消息
                val body = o.optJSONObject("payload") ?: return
                // hello 还没落地（还没有 session_id）→ 先暂存，hello 落地后由 handleMqttHello 补答。
                // initialized 通知不需要回包。
                if (currentSessionId.isEmpty() && body.optString("method") != "notifications/initialized") {
                    // Held until a hello sets the session id; both hello handlers drain this queue
                    // through replyMcp.
                    pendingMcp.add(body)
                    Log.i(TAG, "MCP ${body.optString("method")} 早于 hello，暂存待补答（${pendingMcp.size}）")
                    return
                }
                // replyMcp itself skips messages without an id.
                replyMcp(body)
            }
            "stt" -> {
                val t = o.optString("text").trim()
                Log.i(TAG, "STT: $t")
                // Whitespace-only transcripts are logged but not reported.
                if (t.isNotEmpty()) main.post { listener?.onSpeech(t) }
            }
            "tts" -> when (o.optString("state")) {
                "sentence_start" -> if (!aborted) {
                    // Sentence text goes to the listener for captions; empty text is skipped.
                    val s = o.optString("text")
                    if (s.isNotEmpty()) main.post { listener?.onTtsSentence(s) }
                } else Log.i(TAG, "sentence_start 在 abort 之后到达，忽略")
                "start" -> {
                    // After abort, a late start must not stop capture or restart playback for the
                    // cancelled reply.
                    if (aborted) { Log.i(TAG, "tts start 在 abort 之后到达，忽略"); return }
                    Log.i(TAG, "TTS start")
                    // Server speech takes over: capture stops so the mic loop ends before playback
                    // begins.
                    stopSpeaking()    // 停掉本地采集
                    // 主人关声时不起播放线程
                    if (soundEnabled) startTtsPlaybackIfNeeded()
                    // Reported even with sound off, so the UI still follows the reply.
                    main.post { listener?.onTtsStart() }
                }
                "stop" -> {
                    Log.i(TAG, "TTS stop")
                    if (aborted) { Log.i(TAG, "tts stop 在 abort 之后到达，忽略"); return }
                    // No more frames will be queued this turn, so the playback thread may exit
                    // once the queue is empty.
                    ttsFeedingDone = true
                    // With no playback thread running, for example with sound off, stop is
                    // reported here; otherwise the playback thread reports it when it ends.
                    if (!ttsPlaying) main.post { listener?.onTtsStop() }
                    // 还在播就等播放线程收尾时回调
                }
            }
            "alert" -> {
                val msg = o.optString("message")
                Log.w(TAG, "服务端 alert: $msg")
                main.post { listener?.onAlert(msg) }
            }
            "hello" -> {
                // MQTT 路的 hello 经 MQTT 信道到达
                if (handleMqttHello(o)) {
                    Log.i(TAG, "小智握手成功 session=$currentSessionId")
                    helloWaiters.forEach { it.countDown() }
                    helloWaiters.clear()
                }
            }
            "goodbye" -> {
                // 服务端结束会话：置断线态并提示主人
                Log.i(TAG, "服务端下发 goodbye，结束会话")
                // goodbye ends the session without starting recovery; the user has to reconnect.
                connected = false
                ttsFeedingDone = true
                if (!closedByUs) main.post { listener?.onError("小智会话已结束，双击我继续聊") }
            }
        }
    }

    /** 新一轮开始前由调用方调一次，解除 abort 封锁 */
    fun resetTurnFlags() {
        // Must run before a new turn; until then late tts events and audio from an aborted turn
        // are dropped.
        aborted = false
        ttsFeedingDone = false
    }

    /** 结束本轮：可选先发 abort，再停止喂播放与采集 */
    fun releaseTurn(abort: Boolean) {
        // Abort goes out first so the server learns the turn ended before local capture stops.
        if (abort) sendAbort()
        ttsFeedingDone = true
        stopSpeaking()
    }

    // 最近一次收到下行音频的时刻（SystemClock.elapsedRealtime）
    @Volatile private var lastAudioAtMs: Long = 0L

    /**
     * Elapsed-realtime millis of the last downlink audio on either transport, or 0 after
     * resetAudioAt.
     */
    fun lastAudioAt(): Long = lastAudioAtMs

    /** 新轮次开始前由调用方清零，避免残留旧轮音频时刻 */
    fun resetAudioAt() { lastAudioAtMs = 0L }

    /** 控制消息：有 WS 走 WS，否则走 MQTT */
    private fun sendControl(obj: JSONObject) {
        // Copied to a local so a concurrent reset of ws cannot change it between the null check
        // and the send.
        val ws = this.ws
        val text = obj.toString()
        // The WebSocket takes priority when present; otherwise MQTT publish, which does nothing
        // without a client.
        if (ws != null) ws.send(text) else publish(text)
    }

    /**
     * Local flags are set before sending, so frames and events already in flight are dropped at
     * once.
     */
    fun sendAbort() {
        aborted = true   // 提前封死所有延迟事件，等下一轮 resetTurnFlags
        ttsFeedingDone = true
        val msg = JSONObject().put("type", "abort").put("session_id", currentSessionId)
        sendControl(msg)
    }

    // suppress=true：丢弃后续回复事件与音频
    fun suppressReplies(suppress: Boolean) {
        // Passing false lifts the block but leaves ttsFeedingDone as it was; resetTurnFlags clears
        // both.
        aborted = suppress
        if (suppress) ttsFeedingDone = true
    }

    /** 向服务端发一段静默 Opus 帧（至少 4 帧），建立下行音频通路。采集中调用是 no-op。 */
    @Volatile private var burstBusy = false
    /**
     * Blocks the caller with a 40 ms sleep after each frame, so the default 900 ms gives 15 frames
     * over about 600 ms.
     */
    fun sendSilentBurst(ms: Long = 900) {
        if (!connected) return
        // Returns without sending while capture runs or another burst is in progress.
        if (capturing || burstBusy) return   // 采集中不插队；burstBusy 防多路静默并发
        burstBusy = true
        try {
            // 用 Concentus 纯 Java 编码静默帧
            val enc = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
            // 24 kbit/s like the MediaCodec uplink; complexity is lowered when the library allows
            // it, and failures are ignored.
            enc.setBitrate(24000)
            runCatching { enc.complexity = 0 }

            // Zero samples are silence; 960 samples fill one 60 ms frame at 16 kHz.
            val silentFrame = ShortArray(960)   // 16k mono 60ms = 960 samples
            val encoded = ByteArray(400)
            // Example: ms = 900 gives 15 frames; ms = 120 gives 2, which is raised to 4.
            val frames = (ms / 60).coerceAtLeast(4)
            var pts = 0L
            var count = 0

            // Rechecked each frame so capture starting or a drop ends the burst early.
            while (connected && count < frames && !capturing) {
                val encBytes = enc.encode(silentFrame, 0, 960, encoded, 0, encoded.size)
                if (encBytes > 0) {
                    val frame = encoded.copyOf(encBytes)
                    // Same transport choice as live uplink: UDP when an MQTT client exists,
                    // otherwise a framed WebSocket binary message.
                    if (mqtt != null) sendUdpAudio(frame, pts)
                    else packAudio(frame, pts).let { ws?.send(it.toByteString(0, it.size)) }
                }
                // Timestamps advance by the nominal 60 ms per frame although the loop sleeps only
                // 40 ms.
                pts += 60L
                count++
                Thread.sleep(40)
            }
            Log.i(TAG, "静默上行完成（${count} 帧 Concentus，建立下行音频通路）")
        } catch (e: Exception) { Log.w(TAG, "静默上行失败: ${e.message}") }
        finally { burstBusy = false }
    }

    // ----- 文本通道：把一段文字当作主人输入发给服务端（type=listen,state=detect,source=text）-----
    fun sendUserText(text: String) {
        // The text goes out as a detect-state listen message on the control channel, with no
        // session id attached.
        val msg = JSONObject().put("type", "listen").put("state", "detect")
            .put("text", text).put("source", "text")
        sendControl(msg)
    }

    /** 主人的笔记：作为 pet_owner_note 工具的 description 随 tools/list 下发，为空不报 */
    @Volatile var mcpOwnerNote: String? = null
    /**
     * Tool definitions listed in tools/list replies when non-null; callers supply the complete
     * JSON objects.
     */
    @Volatile var mcpControlTool: JSONObject? = null
    @Volatile var mcpStockTool: JSONObject? = null
    @Volatile var mcpOpenAppTool: JSONObject? = null

    /** 打开应用回调：返回是否找到并打开了该应用 */
    @Volatile var onOpenApp: ((String) -> Boolean)? = null

    /** 股票行情查询：返回的摘要放进工具结果 content */
    @Volatile var onStockQuery: (() -> String?)? = null

    /** 宠物动作控制回调：返回是否执行了该动作 */
    @Volatile var onPetControl: ((String) -> Boolean)? = null

    // hello 前到的 MCP 请求暂存（见 "mcp" 分支），handleMqttHello 补答
    private val pendingMcp = java.util.concurrent.ConcurrentLinkedQueue<JSONObject>()
    /**
     * Answers one MCP JSON-RPC request on the control channel; requests without an id are
     * notifications and get no reply.
     */
    private fun replyMcp(body: JSONObject) {
        try {
            val id = body.opt("id") ?: return
            val method = body.optString("method")
            // tools/call is answered by handleToolCall, possibly later from the main thread.
            if (method == "tools/call") {
                handleToolCall(id, body.optJSONObject("params"))
                return
            }
            // initialize advertises tool support with listChanged true; tools/list is built from
            // whatever fields are set at reply time; other methods get a -32601 error object
            // inside the result.
            val resultPayload = when (method) {
                "initialize" -> JSONObject()
                    .put("protocolVersion", "2024-11-05")
                    .put("capabilities", JSONObject()
                        .put("tools", JSONObject().put("listChanged", true)))
                    .put("serverInfo", JSONObject()
                        .put("name", "boundless-launcher").put("version", "1.0.0"))
                "tools/list" -> JSONObject().put("tools", JSONArray().apply {
                    // 固定设定作为信息类条目放进 description
                    mcpOwnerNote?.let { note ->
                        put(JSONObject().put("name", "pet_owner_note")
                            .put("description", "固定设定（信息说明，无需调用）：$note"))
                    }
                    // List order is owner note, control, open app, stock; null entries are left
                    // out.
                    mcpControlTool?.let { put(it) }
                    mcpOpenAppTool?.let { put(it) }
                    mcpStockTool?.let { put(it) }
                }).also {
                    val tools = it.getJSONArray("tools")
                    Log.i(TAG, "MCP tools/list 应答（${tools.length()} 个工具）内容=$tools")
                }
                else -> JSONObject().put("error", JSONObject()
                    .put("code", -32601).put("message", "method not found"))
            }
            // MCP replies go out on the control channel: the WebSocket, or MQTT on that path.
            sendControl(JSONObject()
                .put("session_id", currentSessionId)
                .put("type", "mcp")
                .put("payload", JSONObject().put("jsonrpc", "2.0").put("id", id)
                    .put("result", resultPayload)))
            // 应答 tools/list 后立刻发 notifications/tools/list_changed
            if (method == "tools/list") {
                // Sent right after the list reply, as a notification without an id.
                sendControl(JSONObject().put("session_id", currentSessionId).put("type", "mcp")
                    .put("payload", JSONObject().put("jsonrpc", "2.0")
                        .put("method", "notifications/tools/list_changed")))
            }
        } catch (e: Exception) { Log.w(TAG, "MCP 应答异常: ${e.message}") }
    }

    /**
     * Dispatches a tools/call by name: stock_quote answers on the calling thread, while
     * pet_control and open_app run their callbacks on the main thread and reply from there.
     */
    private fun handleToolCall(id: Any, params: JSONObject?) {
        val toolName = params?.optString("name").orEmpty()
        // A thrown exception or a null or blank quote yields an error result instead.
        if (toolName == "stock_quote") {
            Log.i(TAG, "MCP tools/call stock_quote")
            var quote: String? = null
            try { quote = onStockQuery?.invoke() }
            catch (e: Exception) { Log.w(TAG, "stock_quote 派发异常: ${e.message}") }
            if (quote.isNullOrBlank()) {
                sendControl(mcpCallResult(id, "暂时拿不到股票行情数据", isError = true))
            } else {
                sendControl(mcpCallResult(id, quote, isError = false))
            }
            return
        }
        // Both open_app and self.open_app launch apps; every other name falls through to
        // pet_control or the unknown-tool reply.
        if (toolName != "open_app" && toolName != "self.open_app") {
            if (toolName == "pet_control") {
                // Missing arguments give an empty action, which is still passed to the callback.
                val action = params?.optJSONObject("arguments")?.optString("action") ?: ""
                Log.i(TAG, "MCP tools/call pet_control action=$action")
                // A missing callback, a false return or a thrown exception all report isError
                // true.
                main.post {
                    var executed = false
                    try { executed = onPetControl?.invoke(action) == true }
                    catch (e: Exception) { Log.w(TAG, "pet_control 派发异常: ${e.message}") }
                    sendControl(mcpCallResult(id, if (executed) "已执行：$action" else "她现在做不了这个动作",
                        isError = !executed))
                }
                return
            }
            // Unknown names get an error result that names the tool.
            sendControl(mcpCallResult(id, "unknown tool: $toolName", isError = true))
            return
        }
        // The app name comes from arguments.app; if missing, an empty name is passed to onOpenApp.
        val appName = params?.optJSONObject("arguments")?.optString("app")
            .orEmpty()
        Log.i(TAG, "MCP tools/call open_app app=$appName")
        main.post {
            var launched = false
            try { launched = onOpenApp?.invoke(appName) == true }
            catch (e: Exception) { Log.w(TAG, "open_app 派发异常: ${e.message}") }
            sendControl(mcpCallResult(id, if (launched) "正在打开：$appName" else "找不到这个应用", isError = !launched))
        }
    }

    /**
     * Wraps text as one text content item in a JSON-RPC result with the request id, plus the
     * isError flag.
     */
    private fun mcpCallResult(id: Any, text: String, isError: Boolean): JSONObject {
        return JSONObject()
            .put("session_id", currentSessionId)
            .put("type", "mcp")
            .put("payload", JSONObject().put("jsonrpc", "2.0").put("id", id)
                .put("result", JSONObject()
                    .put("content", JSONArray().put(
                        JSONObject().put("type", "text").put("text", text)))
                    .put("isError", isError)))
    }

    // ----- 上行：采集 16k 单声道 PCM，MediaCodec 编 Opus 后上传 -----
    fun startSpeaking(onMicReady: (() -> Unit)? = null) {
        // Does nothing before a handshake has set connected.
        if (!connected) return
        // A running capture is stopped and its thread joined on the caller's thread first, so two
        // threads never share the mic.
        if (capturing) { stopSpeaking(); audioThread?.join() }
        aborted = false
        ttsFeedingDone = false
        chunks = 0
        maxRms = 0.0
        // listen start in auto mode is sent before recording begins, carrying the current session
        // id.
        sendControl(JSONObject().put("type", "listen").put("session_id", currentSessionId)
            .put("state", "start").put("mode", "auto"))
        // Set before the thread starts so an early stopSpeaking still ends the loop.
        capturing = true
        audioThread = Thread {
            var held: AudioRecord? = null
            try {
                // The buffer is at least 7680 bytes, four 60 ms frames of 1920 bytes each.
                val minBuf = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)
                val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 7680))
                audioRecord = record
                held = record
                // Uses the platform Opus encoder; creating or configuring it can throw, which ends
                // in the catch with an onError.
                val codec = MediaCodec.createEncoderByType("audio/opus")
                val format = MediaFormat.createAudioFormat("audio/opus", 16000, 1).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, 24000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                encoder = codec
                record.startRecording()
                // Posted only after recording has started, so the caller can react once the mic is
                // live.
                if (onMicReady != null) main.post { onMicReady() }
                val info = MediaCodec.BufferInfo()
                // 1920 bytes = 960 samples × 2 bytes = 60 ms at 16 kHz mono.
                val pcm = ByteArray(1920)   // 60ms @ 16k 单声道 16bit
                // Each pass reads one frame, measures its loudness, feeds the encoder and drains
                // whatever Opus output is ready.
                while (capturing) {
                    val read = record.read(pcm, 0, pcm.size)
                    // A zero or negative read, which is an error code, ends capture as if stopped.
                    if (read <= 0) break
                    // 本帧 RMS，记录本轮峰值
                    var sum = 0.0
                    var n = 0
                    var i = 0
                    // Samples are little-endian 16-bit; the bound skips a trailing odd byte.
                    while (i + 1 < read) {
                        // Example: bytes 0x00, 0x80 form 0x8000, which toShort turns into -32768.
                        val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toDouble()
                        sum += s * s
                        n++
                        i += 2
                    }
                    // RMS is the square root of the mean square; samples 3 and -4 give sqrt(12.5)
                    // ≈ 3.54.
                    if (n > 0) {
                        val rms = Math.sqrt(sum / n)
                        if (rms > maxRms) maxRms = rms
                    }
                    // Incremented first, so the first frame is stamped 60 ms.
                    chunks++
                    val inIdx = codec.dequeueInputBuffer(10000)
                    // If no input buffer frees within 10 ms, this frame is skipped but still
                    // counted.
                    if (inIdx >= 0) {
                        codec.getInputBuffer(inIdx)?.clear()
                        codec.getInputBuffer(inIdx)?.put(pcm, 0, read)
                        // Presentation time is in microseconds: chunk 3 gives 180000 µs.
                        codec.queueInputBuffer(inIdx, 0, read, chunks * 60000L, 0)
                    }
                    // A non-blocking drain keeps encoding in step with recording.
                    drainEncoder(codec, info, false)
                }
                // End of stream is signalled so the encoder flushes its last frames before
                // release.
                try {
                    codec.signalEndOfInputStream()
                    drainEncoder(codec, info, true)
                } catch (_: Exception) {}
                codec.stop()
                codec.release()
                // Encoder and recorder are released here on a normal exit; the catch below
                // releases only the recorder.
                try { record.stop() } catch (_: Exception) {}
                record.release()
                Log.i(TAG, "本轮推流 $chunks 帧（${chunks * 60}ms）峰值音量=${maxRms.toInt()}")
            } catch (e: Exception) {
                // On failure only the recorder is released, and the error reaches the listener on
                // the main thread.
                try { held?.release() } catch (_: Exception) {}
                main.post { listener?.onError("录音失败：${e.message}") }
            }
        }.apply { start() }
    }

    /** 取出编码好的 Opus 帧并上传（每次最多 30 帧） */
    private fun drainEncoder(enc: MediaCodec, info: MediaCodec.BufferInfo, endOfStream: Boolean) {
        // No wait during capture; 100 ms per wait at end of stream so trailing output can still
        // arrive.
        val timeoutUs = if (endOfStream) 100000L else 0L
        var outIdx = enc.dequeueOutputBuffer(info, timeoutUs)
        var rounds = 0
        // At most 30 buffers per call; negative indices such as try-again or format-changed end
        // the drain.
        while (outIdx >= 0 && rounds < 30) {
            val out = enc.getOutputBuffer(outIdx)
            // Codec-config buffers carry setup data, not audio, so they are not sent.
            if (out != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                val opus = ByteArray(info.size)
                out.get(opus)
                // Uses the current frame count rather than the buffer's own timestamp.
                val ptsMs = chunks * 60L
                if (mqtt != null) sendUdpAudio(opus, ptsMs)
                else packAudio(opus, ptsMs).let { ws?.send(it.toByteString(0, it.size)) }
            }
            enc.releaseOutputBuffer(outIdx, false)
            outIdx = enc.dequeueOutputBuffer(info, timeoutUs)
            rounds++
        }
    }

    /**
     * Only signals the capture loop; the thread finishes its current frame, flushes the encoder
     * and releases the mic itself.
     */
    fun stopSpeaking() {
        capturing = false
    }

    /**
     * Flags are set first so every background loop and guarded callback backs off, then the
     * capture thread is joined before shared resources are freed.
     */
    fun close() {
        // Stops reconnect runnables and listener posts guarded by it; connect or connectWs sets it
        // false again.
        closedByUs = true
        recovering = false
        capturing = false
        connected = false
        aborted = true
        ttsFeedingDone = true
        // Drops queued reconnect tries, the watchdog and any undelivered listener callbacks.
        main.removeCallbacksAndMessages(null)
        // Blocks until the capture thread ends its current frame and releases the encoder and
        // recorder.
        audioThread?.join()
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        try { encoder?.release() } catch (_: Exception) {}
        encoder = null
        try { ttsTrack?.pause() } catch (_: Exception) {}
        try { ttsTrack?.stop() } catch (_: Exception) {}
        // goodbye is published while the MQTT client still exists, before teardown.
        if (mqtt != null) {
            try {
                publish(JSONObject().put("session_id", currentSessionId).put("type", "goodbye").toString())
            } catch (_: Exception) {}
        }
        // Stops the UDP receive loop and closes MQTT; on the WebSocket path both are already null.
        teardownMqtt()
        // Normal close code 1000; ws is nulled at once, so the later onClosed fails the w != ws
        // check and triggers no recovery.
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        ws = null
    }

    // ----- 下行播放：Concentus 解码 48k 单声道 Opus → AudioTrack -----
    @Synchronized
    private fun startTtsPlaybackIfNeeded() {
        // Synchronized together with the flag check so two network threads cannot start two
        // playback threads.
        if (ttsPlaying) return
        ttsPlaying = true
        // Frames left from an earlier turn are dropped, and the feeding flag reopens for the new
        // reply.
        ttsQueue.clear()
        ttsFeedingDone = false
        // Decodes queued frames into a 48 kHz mono AudioTrack until the turn is marked done and
        // the queue stays empty.
        Thread {
            var track: AudioTrack? = null
            try {
                // An Opus decoder can output any supported rate, so 24 kHz or 16 kHz streams still
                // come out at 48 kHz.
                val decoder = OpusDecoder(48000, 1)
                val minBuf = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)
                // The buffer is at least 24000 bytes, about 250 ms of 48 kHz 16-bit mono.
                track = AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 24000), AudioTrack.MODE_STREAM)
                track.play()
                ttsTrack = track
                // 2880 samples = 60 ms at 48 kHz, the maximum frame size passed to decode.
                val pcm = ShortArray(2880)   // 48k 单声道 60ms
                var logged = 0
                var played = 0
                while (true) {
                    // An empty queue while feeding continues means polling again after 20 ms.
                    val frame = ttsQueue.poll()
                    if (frame == null) {
                        // Once feeding is done, a 150 ms grace lets late frames land before the
                        // thread exits.
                        if (ttsFeedingDone) {
                            Thread.sleep(150)
                            if (ttsQueue.isEmpty()) {
                                Log.i(TAG, "TTS 播放完成：解码播出 $played 包")
                                break
                            }
                            continue
                        }
                        Thread.sleep(20)
                        continue
                    }
                    if (logged < 2) {
                        logged++
                        Log.i(TAG, "opus 帧$logged: ${frame.size}B " +
                                frame.take(6).joinToString(" ") { String.format("%02x", it) })
                    }
                    // A frame that fails to decode is logged and skipped; playback continues.
                    val n = try {
                        decoder.decode(frame, 0, frame.size, pcm, 0, 2880, false)
                    } catch (e: Exception) {
                        Log.w(TAG, "opus 帧解码失败（${frame.size}B）跳过: ${e.message}")
                        -1
                    }
                    // WRITE_BLOCKING paces the loop to real-time playback.
                    if (n > 0) {
                        played++
                        track.write(pcm, 0, n, AudioTrack.WRITE_BLOCKING)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "TTS 播放线程异常", e)
            } finally {
                try { track?.pause() } catch (_: Exception) {}
                try { track?.stop() } catch (_: Exception) {}
                try { track?.release() } catch (_: Exception) {}
                ttsPlaying = false
                // ttsPlaying is cleared before the stop callback so a new reply can start
                // playback; no stop is reported after abort.
                if (!aborted) main.post { listener?.onTtsStop() }
            }
        }.start()
    }

    /**
     * Parses hex pairs high nibble first, e.g. 0a1f gives bytes 0x0A and 0x1F.
     */
    private fun hexToBytes(hex: String): ByteArray? {
        // Odd lengths cannot form whole bytes and give null.
        if (hex.length % 2 != 0) return null
        return try {
            ByteArray(hex.length / 2) { i ->
                ((Character.digit(hex[i * 2], 16) shl 4) or Character.digit(hex[i * 2 + 1], 16)).toByte()
            }
        } catch (_: Exception) { null }
    }
}
