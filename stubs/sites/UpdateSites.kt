// Stand-in for the update server (updates.example: the release manifest /version.json and the download
// page /download.html) and the install-ping endpoint (stats.launcher.example/ping), served through
// LocalSites. The test or the start sets the published release; pings are kept as they arrive.
package sites

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** A published release, as the client reads it from version.json. */
data class Release(
    val versionCode: Long,
    val versionName: String,
    val notes: String = "",
    val apkUrl: String = "",
    val minVersionCode: Long = 0,
)

/** updates.example: publishes [release] as /version.json and a download page linking its APK. */
class UpdateSite(@Volatile var release: Release) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return ex.sendResponseHeaders(405, -1)
        val r = release
        when (ex.requestURI.path) {
            "/version.json" -> reply(ex, "application/json", JSONObject()
                .put("versionCode", r.versionCode)
                .put("versionName", r.versionName)
                .put("notes", r.notes)
                .put("apkUrl", r.apkUrl)
                .put("pageUrl", "https://${ex.requestHeaders.getFirst("Host")}/download.html")
                .put("minVersionCode", r.minVersionCode)
                .toString())
            "/download.html" -> reply(ex, "text/html; charset=utf-8",
                "<html><body><h1>v${r.versionName}</h1><a href=\"${r.apkUrl}\">download</a></body></html>")
            else -> ex.sendResponseHeaders(404, -1)
        }
    }
}

/** stats.launcher.example: records each `/ping?ev=…&v=…&id=…` (all three required). */
class StatsSite : HttpHandler {
    val pings = CopyOnWriteArrayList<Map<String, String>>()

    override fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (ex.requestURI.path != "/ping") return ex.sendResponseHeaders(404, -1)
        if (listOf("ev", "v", "id").any { query[it].isNullOrEmpty() }) return ex.sendResponseHeaders(400, -1)
        pings += query
        ex.sendResponseHeaders(204, -1)
    }
}

private fun reply(ex: HttpExchange, type: String, body: String) {
    val bytes = body.toByteArray()
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(200, bytes.size.toLong())
    ex.responseBody.write(bytes)
}
