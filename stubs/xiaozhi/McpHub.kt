// Stand-in for the Xiaozhi MCP endpoint (the `mcpEndpoint` setting points at it): the device side
// connects to ws://127.0.0.1:<port>/mcp/?token=<token> and serves its tools; the hub is the caller,
// as the AI service is: [call] sends a JSON-RPC request to the connected client and returns its
// answer. Notifications the client sends are kept in [notices].
package xiaozhi

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class McpHub(private val token: String) : AutoCloseable {
    private val web = MiniWebServer({ HttpResponse(404, "{}") }, ::connect)
    private val ids = AtomicInteger()
    private val waiting = ConcurrentHashMap<Int, LinkedBlockingQueue<JSONObject>>()
    @Volatile private var client: WsConnection? = null
    val notices = CopyOnWriteArrayList<String>()

    val url: String get() = "ws://127.0.0.1:${web.port}/mcp/?token=$token"
    val connected: Boolean get() = client?.open == true

    private fun connect(req: HttpRequest, ws: WsConnection): Boolean {
        if (req.uri.path != "/mcp/" || req.query("token") != token) return false
        ws.onText = { text ->
            val m = runCatching { JSONObject(text) }.getOrNull()
            if (m != null) {
                if (m.has("id")) waiting[m.optInt("id")]?.offer(m) else notices += m.optString("method")
            }
        }
        client = ws
        return true
    }

    /** Sends [method] to the connected client and waits for its answer (the whole JSON-RPC response). */
    fun call(method: String, params: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject {
        val ws = checkNotNull(client) { "no client connected" }
        val id = ids.incrementAndGet()
        val q = LinkedBlockingQueue<JSONObject>().also { waiting[id] = it }
        ws.sendText(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString())
        return checkNotNull(q.poll(timeoutMs, TimeUnit.MILLISECONDS)) { "no answer to $method" }.also { waiting.remove(id) }
    }

    /** Sends a notification (no answer expected). */
    fun notify(method: String) {
        client?.sendText(JSONObject().put("jsonrpc", "2.0").put("method", method).toString())
    }

    override fun close() = web.close()
}
