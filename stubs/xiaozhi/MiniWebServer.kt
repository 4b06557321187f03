// Stand-in plumbing for the local Xiaozhi replacements (XiaozhiServer, McpHub): a small HTTP/1.1 and
// WebSocket (RFC 6455) server on 127.0.0.1 over plain sockets. A request with `Upgrade: websocket` is
// upgraded and handed to onWebSocket; any other request is read whole and answered by onHttp.
package xiaozhi

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class HttpRequest(val method: String, val uri: URI, val headers: Map<String, String>, val body: ByteArray) {
    fun header(name: String): String? = headers[name.lowercase()]
    fun query(name: String): String? = uri.rawQuery?.split('&')?.map { it.substringBefore('=') to it.substringAfter('=', "") }
        ?.firstOrNull { it.first == name }?.second
}

class HttpResponse(val status: Int, val body: String, val contentType: String = "application/json")

/** One WebSocket connection: frames go out with [sendText]/[sendBinary]; incoming ones reach the listener. */
class WsConnection internal constructor(private val socket: Socket, private val input: DataInputStream, private val out: OutputStream) {
    var onText: (String) -> Unit = {}
    var onBinary: (ByteArray) -> Unit = {}
    var onClose: () -> Unit = {}
    @Volatile var open = true
        private set

    fun sendText(text: String) = send(0x1, text.toByteArray(Charsets.UTF_8))
    fun sendBinary(data: ByteArray) = send(0x2, data)

    fun close() {
        if (!open) return
        runCatching { send(0x8, byteArrayOf(0x03, 0xE8.toByte())) }
        open = false
        runCatching { socket.close() }
    }

    @Synchronized private fun send(opcode: Int, payload: ByteArray) {
        if (!open) return
        val head = ByteArrayOutputStream()
        head.write(0x80 or opcode)
        when {
            payload.size < 126 -> head.write(payload.size)
            payload.size < 65536 -> { head.write(126); head.write(payload.size shr 8); head.write(payload.size and 0xFF) }
            else -> { head.write(127); for (i in 7 downTo 0) head.write(((payload.size.toLong() shr (8 * i)) and 0xFF).toInt()) }
        }
        try { out.write(head.toByteArray()); out.write(payload); out.flush() } catch (e: Exception) { open = false }
    }

    /** Reads frames until the peer closes; fragments are joined, pings answered. */
    internal fun run() {
        val message = ByteArrayOutputStream()
        var messageOp = 0
        try {
            while (open) {
                val b0 = input.readUnsignedByte()
                val b1 = input.readUnsignedByte()
                val opcode = b0 and 0x0F
                var len = (b1 and 0x7F).toLong()
                if (len == 126L) len = input.readUnsignedShort().toLong()
                else if (len == 127L) len = input.readLong()
                // Frames are accepted whether or not the mask bit is set, whereas RFC 6455 has a
                // server fail the connection when a client frame arrives unmasked.
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
                val payload = ByteArray(len.toInt()).also { input.readFully(it) }
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (opcode) {
                    0x8 -> break
                    0x9 -> send(0xA, payload)
                    0xA -> Unit
                    else -> {
                        if (opcode != 0) { messageOp = opcode; message.reset() }
                        message.write(payload)
                        if (b0 and 0x80 != 0) {
                            val data = message.toByteArray()
                            if (messageOp == 0x1) onText(String(data, Charsets.UTF_8)) else onBinary(data)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
        close()
        onClose()
    }
}

class MiniWebServer(
    private val onHttp: (HttpRequest) -> HttpResponse,
    private val onWebSocket: (HttpRequest, WsConnection) -> Boolean,
) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val sockets = CopyOnWriteArrayList<Socket>()
    val port: Int get() = server.localPort

    init {
        Thread({
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                sockets += s
                Thread({ serve(s) }, "mini-web-conn").apply { isDaemon = true }.start()
            }
        }, "mini-web-accept").apply { isDaemon = true }.start()
    }

    private fun serve(s: Socket) {
        try {
            val input = DataInputStream(s.getInputStream().buffered())
            val out = s.getOutputStream()
            while (!s.isClosed) {
                val req = readRequest(input) ?: break
                // The upgrade goes ahead on the Upgrade header alone: the method, Connection and
                // Sec-WebSocket-Version are not checked, all of which RFC 6455 asks a server to
                // check before it answers 101.
                if (req.header("upgrade").equals("websocket", ignoreCase = true)) {
                    val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((req.header("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                    val ws = WsConnection(s, input, out)
                    // The handler sets the listeners, or refuses the upgrade.
                    if (!onWebSocket(req, ws)) { write(out, HttpResponse(401, "{}")); break }
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
                    out.flush()
                    ws.run()
                    return
                }
                write(out, runCatching { onHttp(req) }.getOrElse { HttpResponse(500, "{}") })
            }
        } catch (_: Exception) {
        } finally {
            runCatching { s.close() }
        }
    }

    private fun write(out: OutputStream, r: HttpResponse) {
        val body = r.body.toByteArray(Charsets.UTF_8)
        out.write(("HTTP/1.1 ${r.status} ${if (r.status == 200) "OK" else "Error"}\r\nContent-Type: ${r.contentType}\r\n" +
            "Content-Length: ${body.size}\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    private fun readRequest(input: InputStream): HttpRequest? {
        val line = readLine(input) ?: return null
        val parts = line.split(' ')
        if (parts.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(input) ?: return null
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        // Only Content-Length marks the body: a chunked body, which HTTP/1.1 allows, is not read
        // here. A header sent twice keeps only its last value.
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(len)
        var read = 0
        while (read < len) { val n = input.read(body, read, len - read); if (n < 0) return null; read += n }
        return HttpRequest(parts[0], URI(parts[1]), headers, body)
    }

    private fun readLine(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.UTF_8)
            if (c == '\n'.code) return b.toString(Charsets.UTF_8).trimEnd('\r')
            b.write(c)
        }
    }

    override fun close() {
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
    }
}
