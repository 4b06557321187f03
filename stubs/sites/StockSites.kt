// Stand-in for the stock data hosts the pet's briefings call by fixed name, served through LocalSites:
// qt.gtimg.cn (/q=sh600519,sz000001: one `v_<code>="…~name~code~price~…";` line a code, fields split
// on ~, change % in field 32), hq.sinajs.cn (/list=sh000001: the index line, last trading date in
// field 30) and np-anotice-stock.eastmoney.com (/api/security/ann?stock_list=<code>: data.list[].title).
// All text is GBK, as the client reads it. The test gives the quotes, the trading date and the notices.
package sites

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/** One quote as the quote host publishes it. */
data class StockQuote(val code: String, val name: String, val price: String, val changePct: String)

/** The three stock hosts: register each with [LocalSites.host] under its name. */
class StockSites(
    @Volatile var quotes: List<StockQuote>,
    @Volatile var lastTradingDate: String,
    @Volatile var notices: Map<String, List<String>> = emptyMap(),
) {
    private val gbk = Charset.forName("GBK")

    /** qt.gtimg.cn */
    val quoteHost = HttpHandler { ex ->
        val codes = ex.requestURI.path.removePrefix("/q=").split(',').filter { it.length == 8 }
        val text = codes.joinToString("") { mc ->
            val q = quotes.firstOrNull { it.code == mc.drop(2) }
            val fields = MutableList(50) { "" }
            if (q != null) { fields[1] = q.name; fields[2] = q.code; fields[3] = q.price; fields[32] = q.changePct }
            "v_$mc=\"${fields.joinToString("~")}\";\n"
        }
        send(ex, "text/plain; charset=GBK", text.toByteArray(gbk))
    }

    /** hq.sinajs.cn */
    val indexHost = HttpHandler { ex ->
        val fields = MutableList(33) { "0.00" }
        fields[0] = "上证指数"
        fields[30] = lastTradingDate
        fields[31] = "15:00:00"
        send(ex, "text/plain; charset=GBK", "var hq_str_sh000001=\"${fields.joinToString(",")}\";\n".toByteArray(gbk))
    }

    /** np-anotice-stock.eastmoney.com */
    val noticeHost = HttpHandler { ex ->
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val size = query["page_size"]?.toIntOrNull() ?: 3
        val list = JSONArray()
        notices[query["stock_list"]].orEmpty().take(size).forEach { list.put(JSONObject().put("title", it)) }
        send(ex, "application/json; charset=utf-8", JSONObject().put("data", JSONObject().put("list", list)).toString().toByteArray())
    }

    /** Registers the three hosts on [sites]. */
    fun on(sites: LocalSites): LocalSites = sites
        .host("qt.gtimg.cn", quoteHost)
        .host("hq.sinajs.cn", indexHost)
        .host("np-anotice-stock.eastmoney.com", noticeHost)

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
