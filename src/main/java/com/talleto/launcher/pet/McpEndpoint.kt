/*
 * Keeps a WebSocket open to an MCP endpoint and answers the JSON-RPC requests that arrive on it:
 * initialize, tools/list, ping and tools/call, plus an error for any other request that has an id.
 * connect() opens the socket. Each text message goes through handle(), and any reply is sent back
 * before maybeKnock() looks at the same message. When the current socket closes or fails, a
 * reconnect is queued 5 s later on the main looper, as long as wanted is still true. close()
 * clears wanted, cancels any pending retry and drops the socket. The fields ws, retry, wanted and
 * knocked are read and written from both OkHttp callback threads and the main thread.
 */
package com.talleto.launcher.pet

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP 接入点。
 *
 * 经 WebSocket 直连 MCP 接入点，把宠物工具作为 MCP 工具暴露给 AI，
 * AI 有需要时按名调用。断开即离线，**无队列**。
 *
 * 本类只负责协议收发，并把 tools/call 分发给 [call]。
 */
class McpEndpoint(
    private val url: String,
    private val tools: () -> JSONArray,                       // tools/list 结果
    private val call: (name: String, args: JSONObject?) -> String,  // 同步执行，返回给 AI 的原因/回执
) {
    /**
     * Main-looper handler that runs both the reconnect timer and the delayed knock.
     */
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).connectTimeout(10, TimeUnit.SECONDS).build()
    private var ws: WebSocket? = null
    private var retry: Runnable? = null
    /**
     * Set by connect() and cleared by close(); only while it is true do failures lead to a
     * reconnect.
     */
    private var wanted = false
    private var knocked = false   // "敲门"每次连接只发一次

    fun connect() {
        // Allows only one socket at a time; scheduleReconnect() nulls ws first so the retry can
        // get past this guard.
        if (ws != null) return
        wanted = true
        Log.i(TAG, "MCP接入点：连接 ${url.take(60)}…")
        ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(w: WebSocket, resp: Response) {
                // Resetting the flag lets every new connection send its own list_changed
                // notification.
                Log.i(TAG, "MCP接入点：已连接"); knocked = false
            }
            override fun onMessage(w: WebSocket, text: String) {
                Log.i(TAG, "MCP接入点 收: ${text.take(300)}")
                handle(text)?.let { w.send(it); Log.i(TAG, "MCP接入点 应: ${it.take(300)}") }
                maybeKnock(w, text)
            }
            override fun onClosing(w: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with the normal code 1000 to finish the close
                // handshake.
                w.close(1000, null)
            }
            override fun onClosed(w: WebSocket, code: Int, reason: String) {
                // The identity check ignores callbacks from sockets that are no longer current,
                // including one dropped by close(), since ws is then null.
                Log.i(TAG, "MCP接入点：对端关闭 code=$code"); if (w === ws) scheduleReconnect()
            }
            override fun onFailure(w: WebSocket, t: Throwable, resp: Response?) {
                Log.w(TAG, "MCP接入点：连接失败 ${t.message}"); if (w === ws) scheduleReconnect()
            }
        })
    }

    fun close() {
        wanted = false
        retry?.let { main.removeCallbacks(it) }; retry = null
        ws?.close(1000, "bye"); ws = null
        Log.i(TAG, "MCP接入点：已断开")
    }

    private fun scheduleReconnect() {
        ws = null
        if (!wanted) return
        retry?.let { main.removeCallbacks(it) }
        // Cancelling the old retry keeps at most one pending; the runnable checks wanted again in
        // case close() ran during the 5 s wait.
        retry = Runnable { if (wanted) connect() }.also { main.postDelayed(it, 5_000) }
    }

    /** 初始化后"敲门"：主动发一条 tools/list_changed 通知（每次连接仅一次）。 */
    private fun maybeKnock(w: WebSocket, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        val method = m.optString("method")
        fun knock() {
            // Locked because the knock can run on an OkHttp thread or on the main handler. For
            // example, if initialized arrives before the 2 s delay ends, the delayed knock finds
            // knocked true and sends nothing.
            synchronized(this@McpEndpoint) { if (knocked) return; knocked = true }
            val n = JSONObject().put("jsonrpc", "2.0").put("method", "notifications/tools/list_changed")
            w.send(n.toString()); Log.i(TAG, "MCP接入点 应(敲门): $n")
        }
        // If the peer never sends notifications/initialized, the knock still goes out 2 s after
        // initialize, but only if that socket is still current.
        if (method == "notifications/initialized") knock()
        else if (method == "initialize" && m.has("id")) main.postDelayed({ if (w === ws) knock() }, 2_000)
    }

    /** 处理一条入站 JSON-RPC；返回要回发的应答（通知不回）。 */
    private fun handle(text: String): String? {
        // Text that does not parse as JSON gets no reply.
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val method = m.optString("method"); val hasId = m.has("id")
        return when {
            method == "initialize" && hasId -> {
                // 回显对端协商的 protocolVersion，缺省用 2024-11-05
                val pv = m.optJSONObject("params")?.optString("protocolVersion").orEmpty().ifEmpty { "2024-11-05" }
                // Advertising listChanged true matches the notification that maybeKnock sends.
                result(m.opt("id"), JSONObject()
                    .put("protocolVersion", pv)
                    .put("capabilities", JSONObject().put("tools", JSONObject().put("listChanged", true)))
                    .put("serverInfo", JSONObject().put("name", SERVER_NAME).put("version", "1.0")))
            }
            method == "tools/list" && hasId -> result(m.opt("id"), JSONObject().put("tools", tools()))
            method == "ping" && hasId -> result(m.opt("id"), JSONObject())
            method == "tools/call" && hasId -> {
                val p = m.optJSONObject("params")
                val name = p?.optString("name").orEmpty()
                // If call throws, the fixed text "好的。" is returned instead, and isError stays
                // false.
                val reason = runCatching { call(name, p?.optJSONObject("arguments")) }.getOrDefault("好的。")
                result(m.opt("id"), JSONObject()
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reason)))
                    .put("isError", false))
            }
            // Any other request with an id gets a -32601 error; messages without an id get no
            // reply.
            hasId -> result(m.opt("id"), null, error = JSONObject().put("code", -32601).put("message", "method not supported: $method"))
            else -> null   // 其它通知不回
        }
    }

    private fun result(id: Any?, res: JSONObject?, error: JSONObject? = null): String {
        // A missing id is written as JSON null.
        val o = JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
        // Only one of error or result is written, and a null result becomes an empty object.
        if (error != null) o.put("error", error) else o.put("result", res ?: JSONObject())
        return o.toString()
    }

    companion object {
        private const val TAG = "PetDebug"
        private const val SERVER_NAME = "boundless-pet"
    }
}
