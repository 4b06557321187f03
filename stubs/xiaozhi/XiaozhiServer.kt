// Stand-in for the Xiaozhi voice service (the settings-held OTA URL points at it): the OTA endpoint
// and the WebSocket voice session, on localhost.
//  - POST /xiaozhi/ota/ (headers Device-Id, Client-Id; body {mac_address, uuid, application, board}):
//    an unbound device gets an activation code (kept until it is bound) beside the websocket block
//    {url, token, version}; [activate] is the console's part: the code typed there binds its device.
//  - ws /xiaozhi/v1/ (Authorization: Bearer <token of the device>, Device-Id, Protocol-Version): a bound
//    device's session. It answers the client hello with a session id and its audio params, then asks
//    the client's tools (mcp initialize, tools/list). A `listen` detect text comes back as stt, then a
//    reply turn: tts start, sentence_start with the reply, a tone encoded as Opus frames (Concentus) in
//    the framing of the protocol version, tts stop. Audio sent after `listen start` is decoded; an
//    utterance (voice, then silence) is answered the same way, its stt telling how long it was.
// The MQTT+UDP transport of the OTA reply is not served (no TLS broker here).
package xiaozhi

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class XiaozhiServer(private val wsVersion: Int = 1) : AutoCloseable {
    private class Device(val mac: String, var code: String?, val token: String = UUID.randomUUID().toString())

    private val devices = ConcurrentHashMap<String, Device>()
    private val web = MiniWebServer(::http, ::session)

    /** Per OTA reply: the activation code it carried, or null. */
    val otaReplies = CopyOnWriteArrayList<String?>()
    /** The detect texts heard in sessions, in order. */
    val heard = CopyOnWriteArrayList<String>()
    /** The tool names each session's tools/list answered with. */
    val tools = CopyOnWriteArrayList<List<String>>()
    /** Upstream audio frames decoded, and how many of them carried voice. */
    @Volatile var framesIn = 0
    @Volatile var voicedIn = 0

    val otaUrl: String get() = "http://127.0.0.1:${web.port}/xiaozhi/ota/"

    /** The console's bind: the device showing [code] is bound; false when no device shows it. */
    fun activate(code: String): Boolean {
        val d = devices.values.firstOrNull { it.code == code } ?: return false
        d.code = null
        return true
    }

    /** Binds the device with this MAC as if its code had been entered on the console. */
    fun bind(mac: String) { devices.getOrPut(mac) { Device(mac, null) }.code = null }

    private fun http(req: HttpRequest): HttpResponse {
        if (req.uri.path != "/xiaozhi/ota/") return HttpResponse(404, "{\"error\":\"not found\"}")
        if (req.method != "POST") return HttpResponse(405, "{}")
        val mac = req.header("device-id") ?: return HttpResponse(400, "{\"error\":\"Device ID is required\"}")
        if (req.header("client-id").isNullOrEmpty()) return HttpResponse(400, "{\"error\":\"Client ID is required\"}")
        val body = runCatching { JSONObject(String(req.body, Charsets.UTF_8)) }.getOrNull()
            ?: return HttpResponse(400, "{\"error\":\"Invalid OTA request\"}")
        val d = devices.getOrPut(mac) { Device(mac, "%06d".format((0..999_999).random())) }
        val reply = JSONObject()
            .put("server_time", JSONObject().put("timestamp", System.currentTimeMillis()).put("timezone_offset", 480))
            .put("firmware", JSONObject().put("version", body.optJSONObject("application")?.optString("version") ?: "").put("url", ""))
            .put("websocket", JSONObject().put("url", "ws://127.0.0.1:${web.port}/xiaozhi/v1/").put("token", d.token).put("version", wsVersion))
        d.code?.let { reply.put("activation", JSONObject().put("code", it).put("message", "xiaozhi.me\n$it")) }
        otaReplies += d.code
        return HttpResponse(200, reply.toString())
    }

    private fun session(req: HttpRequest, ws: WsConnection): Boolean {
        if (req.uri.path != "/xiaozhi/v1/") return false
        val d = devices[req.header("device-id") ?: return false] ?: return false
        val auth = req.header("authorization").orEmpty()
        if (d.code != null || auth != "Bearer ${d.token}") return false
        Session(ws, req.header("protocol-version")?.toIntOrNull() ?: 1).start()
        return true
    }

    private inner class Session(private val ws: WsConnection, private val version: Int) {
        private val id = UUID.randomUUID().toString()
        private var rpcId = 0
        @Volatile private var listening = false
        @Volatile private var aborted = false
        private val decoder = OpusDecoder(16000, 1)
        private var voiced = 0
        private var silentAfter = 0

        fun start() {
            ws.onText = { text -> runCatching { onText(JSONObject(text)) } }
            ws.onBinary = ::onAudio
        }

        private fun send(o: JSONObject) = ws.sendText(o.put("session_id", id).toString())

        private fun onText(o: JSONObject) {
            when (o.optString("type")) {
                "hello" -> {
                    send(JSONObject().put("type", "hello").put("transport", "websocket")
                        .put("audio_params", JSONObject().put("format", "opus").put("sample_rate", 24000)
                            .put("channels", 1).put("frame_duration", 60)))
                    mcp("initialize", JSONObject().put("protocolVersion", "2024-11-05").put("capabilities", JSONObject()))
                    mcp("tools/list", JSONObject())
                }
                "mcp" -> {
                    val result = o.optJSONObject("payload")?.optJSONObject("result") ?: return
                    result.optJSONArray("tools")?.let { t -> tools += (0 until t.length()).map { t.getJSONObject(it).optString("name") } }
                }
                "listen" -> when (o.optString("state")) {
                    "detect" -> o.optString("text").takeIf { it.isNotBlank() }?.let { heard += it; turn(it, "你说「$it」") }
                    "start" -> { listening = true; voiced = 0; silentAfter = 0 }
                    "stop" -> { listening = false; endUtterance() }
                }
                "abort" -> aborted = true
            }
        }

        private fun mcp(method: String, params: JSONObject) =
            send(JSONObject().put("type", "mcp").put("payload", JSONObject().put("jsonrpc", "2.0").put("id", ++rpcId)
                .put("method", method).put("params", params)))

        /** Upstream audio: one Opus frame in the version's framing, decoded and checked for voice. */
        private fun onAudio(data: ByteArray) {
            val opus = when (version) {
                2 -> if (data.size > 16) data.copyOfRange(16, data.size) else return
                3 -> if (data.size > 4) data.copyOfRange(4, data.size) else return
                else -> data
            }
            val pcm = ShortArray(960)
            val n = runCatching { decoder.decode(opus, 0, opus.size, pcm, 0, 960, false) }.getOrDefault(-1)
            if (n <= 0) return
            framesIn++
            var sum = 0.0
            for (i in 0 until n) sum += pcm[i].toDouble() * pcm[i]
            val loud = sqrt(sum / n) > 500
            if (loud) voicedIn++
            if (!listening) return
            // Voice, then 8 silent frames (480 ms): the utterance has ended.
            if (loud) { voiced++; silentAfter = 0 } else if (voiced > 0 && ++silentAfter >= 8) { listening = false; endUtterance() }
        }

        private fun endUtterance() {
            if (voiced == 0) return
            val secs = "%.1f".format(voiced * 0.06)
            voiced = 0
            turn("（一段 $secs 秒的语音）", "听到你说了 $secs 秒")
        }

        /** stt of what was heard, then the spoken reply: its sentence and a tone as long as the sentence. */
        private fun turn(sttText: String, reply: String) {
            aborted = false
            send(JSONObject().put("type", "stt").put("text", sttText))
            send(JSONObject().put("type", "tts").put("state", "start"))
            send(JSONObject().put("type", "tts").put("state", "sentence_start").put("text", reply))
            val enc = OpusEncoder(24000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
            val pcm = ShortArray(1440)
            val buf = ByteArray(1500)
            var t = 0
            repeat(reply.length.coerceIn(4, 30)) { frame ->
                if (aborted || !ws.open) return@repeat
                for (i in pcm.indices) pcm[i] = (sin(2 * PI * 440 * (t++) / 24000.0) * 8000).toInt().toShort()
                val len = enc.encode(pcm, 0, pcm.size, buf, 0, buf.size)
                ws.sendBinary(frame(buf.copyOf(len), frame * 60L))
            }
            send(JSONObject().put("type", "tts").put("state", "sentence_end").put("text", reply))
            send(JSONObject().put("type", "tts").put("state", "stop"))
        }

        private fun frame(opus: ByteArray, ts: Long): ByteArray = when (version) {
            2 -> ByteArray(16 + opus.size).also { b ->
                b[1] = 2
                for (i in 0..3) { b[8 + i] = (ts shr (24 - 8 * i)).toByte(); b[12 + i] = (opus.size shr (24 - 8 * i)).toByte() }
                opus.copyInto(b, 16)
            }
            3 -> ByteArray(4 + opus.size).also { b ->
                b[2] = (opus.size shr 8).toByte(); b[3] = opus.size.toByte()
                opus.copyInto(b, 4)
            }
            else -> opus
        }
    }

    override fun close() = web.close()
}
