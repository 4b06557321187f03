// Stand-in for an OpenAI-compatible chat-completions endpoint (the pet's custom AI): a plain HTTP
// server on localhost (the settings-held URL points at it). POST /v1/chat/completions with
// `Authorization: Bearer <key>` and {model, messages:[system, user], ...}; it answers from the request:
// the reply's say echoes what the user said, and its action is the one of the prompt's offered actions
// ("描述(id)" entries after 可用动作：) whose description the user's words contain, or small/big for
// the form words the prompt names. Other paths answer 404, a wrong key 401.
package chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ChatCompletionsServer(private val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /** The user messages received, in order. */
    val heard = CopyOnWriteArrayList<String>()

    /** The chat-completions URL of this server. */
    val url: String get() = "http://localhost:${server.address.port}/v1/chat/completions"

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } finally { ex.close() }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/v1/chat/completions") return ex.sendResponseHeaders(404, -1)
        if (ex.requestMethod != "POST") return ex.sendResponseHeaders(405, -1)
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return send(ex, 401, JSONObject().put("error", JSONObject().put("message", "invalid api key")))
        }
        val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val messages = req.getJSONArray("messages")
        var system = ""
        var user = ""
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            when (m.optString("role")) {
                "system" -> system = m.optString("content")
                "user" -> user = m.optString("content")
            }
        }
        heard += user
        val reply = JSONObject().put("say", "你说「$user」").put("action", actionFor(system, user)).put("shy", false)
        send(ex, 200, JSONObject()
            .put("id", "chatcmpl-${heard.size}")
            .put("object", "chat.completion")
            .put("model", req.optString("model"))
            .put("choices", JSONArray().put(JSONObject()
                .put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", reply.toString()))
                .put("finish_reason", "stop"))))
    }

    private fun actionFor(system: String, user: String): String {
        if ("变小" in user) return "small"
        if ("变大" in user) return "big"
        val offered = system.substringAfter("可用动作：", "").substringBefore(" 。")
        for (entry in offered.split('、')) {
            val m = Regex("""(.+)\(([a-z_]+)\)""").matchEntire(entry.trim()) ?: continue
            if (m.groupValues[1] in user) return m.groupValues[2]
        }
        return ""
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
