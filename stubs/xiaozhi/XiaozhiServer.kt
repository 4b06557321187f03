// Stand-in for the Xiaozhi voice service (the settings-held OTA URL points at it): the OTA endpoint
// and the voice session, over a WebSocket or over MQTT + UDP, on localhost.
//  - POST /xiaozhi/ota/ (headers Device-Id, Client-Id; body {mac_address, uuid, application, board}):
//    an unbound device gets an activation code (kept until it is bound) beside the websocket block
//    {url, token, version}; [activate] is the console's part: the code typed there binds its device.
//  - ws /xiaozhi/v1/ (Authorization: Bearer <token of the device>, Device-Id, Protocol-Version): a bound
//    device's session. It answers the client hello with a session id and its audio params, then asks
//    the client's tools (mcp initialize, tools/list). A `listen` detect text comes back as stt, then a
//    reply turn: tts start, sentence_start with the reply, a tone encoded as Opus frames (Concentus) in
//    the framing of the protocol version, tts stop. Audio sent after `listen start` is decoded; an
//    utterance (voice, then silence) is answered the same way, its stt telling how long it was.
//  - MQTT mode (`mqtt = true`): the OTA reply also carries an mqtt block {endpoint localhost:<TLS port>,
//    client_id, username, password, publish_topic} for the device, and an embedded Moquette broker
//    (TLS from the build's key store, netty's NIO transport) takes only those credentials. The
//    device's hello (transport udp) is answered on its devices/p2p/<mac> topic with a udp block
//    {server, port, key, nonce}; the same session then runs with its messages over MQTT and its audio
//    as UDP packets, AES-128-CTR with the 16-byte header as the counter block. [udpInHello] false
//    leaves the udp block out of that answer.
package xiaozhi

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class XiaozhiServer(private val wsVersion: Int = 1, mqtt: Boolean = false) : AutoCloseable {
    private class Device(val mac: String, var code: String?, val token: String = UUID.randomUUID().toString()) {
        val clientId: String get() = mac.lowercase().replace(':', '_')
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val web = MiniWebServer(::http, ::session)
    private val broker: Server? = if (mqtt) startBroker() else null
    /** The MQTT session of each device (client id), replaced by its next hello. */
    private val mqttSessions = ConcurrentHashMap<String, Session>()

    /** False: the MQTT hello answer leaves out its udp block. */
    @Volatile var udpInHello = true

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
        broker?.let {
            reply.put("mqtt", JSONObject().put("endpoint", "localhost:${it.sslPort}").put("client_id", d.clientId)
                .put("username", d.mac).put("password", d.token).put("publish_topic", PUBLISH_TOPIC))
        }
        d.code?.let { reply.put("activation", JSONObject().put("code", it).put("message", "xiaozhi.me\n$it")) }
        otaReplies += d.code
        return HttpResponse(200, reply.toString())
    }

    private fun session(req: HttpRequest, ws: WsConnection): Boolean {
        if (req.uri.path != "/xiaozhi/v1/") return false
        val d = devices[req.header("device-id") ?: return false] ?: return false
        val auth = req.header("authorization").orEmpty()
        if (d.code != null || auth != "Bearer ${d.token}") return false
        Session(WsLink(ws, req.header("protocol-version")?.toIntOrNull() ?: 1))
        return true
    }

    /** The broker: TLS only, on a free port, for the bound devices' own credentials. */
    private fun startBroker() = Server().apply {
        val config = MemoryConfig(Properties().apply {
            putAll(mapOf("port" to "disabled", "host" to "127.0.0.1", "ssl_port" to "0",
                "jks_path" to System.getProperty("sites.keystore"), "key_store_type" to "pkcs12",
                "key_store_password" to "changeit", "key_manager_password" to "changeit",
                "allow_anonymous" to "false", "persistence_enabled" to "false", "telemetry_enabled" to "false"))
        })
        val auth = IAuthenticator { clientId, username, password ->
            val d = devices[username]
            d != null && d.code == null && d.clientId == clientId && password?.let { String(it) } == d.token
        }
        startServer(config, listOf(Intercept()), null, auth, null)
    }

    /** What the devices publish: a hello opens a new session, the rest goes to the device's session. */
    private inner class Intercept : AbstractInterceptHandler() {
        override fun getID() = "xiaozhi"
        override fun onSessionLoopError(error: Throwable) {}

        override fun onPublish(msg: InterceptPublishMessage) {
            val text = msg.payload.toString(Charsets.UTF_8)
            msg.payload.release()
            val d = devices.values.firstOrNull { it.clientId == msg.clientID }
            val o = runCatching { JSONObject(text) }.getOrNull()
            if (msg.topicName != PUBLISH_TOPIC || d == null || o == null) return
            if (o.optString("type") == "hello") mqttSessions.put(d.clientId, Session(UdpLink("devices/p2p/${d.clientId}")))?.link?.close()
            mqttSessions[d.clientId]?.onText(o)
        }
    }

    /** How a session's messages and audio travel. */
    private abstract class Link {
        lateinit var session: Session
        abstract val open: Boolean
        abstract fun send(text: String)
        abstract fun sendAudio(opus: ByteArray, ts: Long)
        /** Puts the transport's fields into the hello answer. */
        abstract fun hello(answer: JSONObject): JSONObject
        open fun close() {}
    }

    /** The WebSocket: text frames, and audio frames in the framing of the protocol version. */
    private class WsLink(private val ws: WsConnection, private val version: Int) : Link() {
        init {
            ws.onText = { text -> runCatching { session.onText(JSONObject(text)) } }
            ws.onBinary = { data ->
                when (version) {
                    2 -> if (data.size > 16) data.copyOfRange(16, data.size) else null
                    3 -> if (data.size > 4) data.copyOfRange(4, data.size) else null
                    else -> data
                }?.let(session::onAudio)
            }
        }

        override val open: Boolean get() = ws.open
        override fun send(text: String) = ws.sendText(text)
        override fun sendAudio(opus: ByteArray, ts: Long) = ws.sendBinary(frame(opus, ts))
        override fun hello(answer: JSONObject): JSONObject = answer.put("transport", "websocket")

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

    /**
     * MQTT messages on the device's [topic], audio as UDP packets: a 16-byte header (0x01, payload
     * length at 2-3, timestamp at 8-11, sequence at 12-15, the rest from the nonce) that is also the
     * AES-CTR counter block, then the encrypted Opus frame.
     */
    private inner class UdpLink(private val topic: String) : Link() {
        private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        private val key = SecretKeySpec(Random.nextBytes(16), "AES")
        private val nonce = Random.nextBytes(16).also { it[0] = 1 }
        /** The device's address, learnt from its first packet. */
        private val peer = CompletableFuture<SocketAddress>()
        private var seq = 0L
        @Volatile override var open = true

        init {
            Thread {
                val buf = ByteArray(4096)
                while (open) {
                    val p = DatagramPacket(buf, buf.size)
                    if (runCatching { socket.receive(p) }.isFailure) break
                    val len = ((buf[2].toInt() and 0xFF) shl 8) or (buf[3].toInt() and 0xFF)
                    if (p.length <= 16 || buf[0].toInt() != 1 || p.length != 16 + len) continue
                    peer.complete(p.socketAddress)
                    session.onAudio(crypt(Cipher.DECRYPT_MODE, buf.copyOf(16), buf.copyOfRange(16, p.length)))
                }
            }.apply { isDaemon = true }.start()
        }

        private fun crypt(mode: Int, head: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/CTR/NoPadding").apply { init(mode, key, IvParameterSpec(head)) }.doFinal(data)

        override fun send(text: String) {
            broker?.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(text.toByteArray())).build(), "xiaozhi")
        }

        override fun sendAudio(opus: ByteArray, ts: Long) {
            // The device's first packets (its silent frames) tell where its audio goes.
            val to = runCatching { peer.get(3, TimeUnit.SECONDS) }.getOrNull() ?: return
            val head = nonce.copyOf()
            head[2] = (opus.size shr 8).toByte(); head[3] = opus.size.toByte()
            val n = ++seq
            for (i in 0..3) { head[8 + i] = (ts shr (24 - 8 * i)).toByte(); head[12 + i] = (n shr (24 - 8 * i)).toByte() }
            socket.send(DatagramPacket(head + crypt(Cipher.ENCRYPT_MODE, head, opus), 16 + opus.size, to))
            // UDP keeps no order with the MQTT messages: paced frames are in before the tts stop.
            Thread.sleep(10)
        }

        override fun hello(answer: JSONObject): JSONObject = answer.put("transport", "udp").apply {
            if (udpInHello) put("udp", JSONObject().put("server", "127.0.0.1").put("port", socket.localPort)
                .put("key", hex(key.encoded)).put("nonce", hex(nonce)))
        }

        override fun close() { open = false; socket.close() }

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }

    private inner class Session(val link: Link) {
        init { link.session = this }
        private val id = UUID.randomUUID().toString()
        private var rpcId = 0
        @Volatile private var listening = false
        @Volatile private var aborted = false
        private val decoder = OpusDecoder(16000, 1)
        private var voiced = 0
        private var silentAfter = 0

        private fun send(o: JSONObject) = link.send(o.put("session_id", id).toString())

        fun onText(o: JSONObject) {
            when (o.optString("type")) {
                "hello" -> {
                    send(link.hello(JSONObject().put("type", "hello"))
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

        /** Upstream audio: one Opus frame, decoded and checked for voice. */
        fun onAudio(opus: ByteArray) {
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
                if (aborted || !link.open) return@repeat
                for (i in pcm.indices) pcm[i] = (sin(2 * PI * 440 * (t++) / 24000.0) * 8000).toInt().toShort()
                val len = enc.encode(pcm, 0, pcm.size, buf, 0, buf.size)
                link.sendAudio(buf.copyOf(len), frame * 60L)
            }
            send(JSONObject().put("type", "tts").put("state", "sentence_end").put("text", reply))
            send(JSONObject().put("type", "tts").put("state", "stop"))
        }
    }

    override fun close() {
        broker?.stopServer()
        mqttSessions.values.forEach { it.link.close() }
        web.close()
    }

    private companion object {
        const val PUBLISH_TOPIC = "device-server"
    }
}
