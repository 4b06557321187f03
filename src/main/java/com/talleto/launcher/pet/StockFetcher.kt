/*
 * Fetches A-share quotes, checks whether today is a trading day, and pulls the latest announcement
 * titles for a stock, all from public web services. Raw input text goes to parseCodes, then to
 * fetchQuotesOf. That call adds market prefixes with withMarket, downloads GBK text through
 * httpGetBytes and parses it with parseQuotes. fetchNews reads only the first code of the
 * resulting quotes. Two volatile caches are shared across calls: quotes keyed by the joined code
 * list with a 5-minute lifetime, and the trading-day answer with a 20-minute lifetime.
 */
package com.talleto.launcher.pet

import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 股票行情抓取 + 个股公告：行情走腾讯接口（GBK 文本，手动解析），交易日判定走新浪，公告走东方财富。
 */
object StockFetcher {

    /**
     * All fields are kept as the service's text; changePct gains a leading "+" only when positive.
     */
    data class Quote(val code: String, val name: String, val price: String, val changePct: String)

    // --- 行情缓存 5 分钟 ---
    @Volatile private var cacheKey = ""
    @Volatile private var cacheQuotes: List<Quote> = emptyList()
    @Volatile private var cacheAt = 0L
    private const val CACHE_TTL_MS = 300_000L

    /** 解析股票代码：逗号/空格/分号/换行分隔，自动去 SZ/SH/BJ 前缀和 .SZ/.SH/.BJ 后缀，只保留 6 位数字 */
    fun parseCodes(raw: String): List<String> {
        // LinkedHashSet drops duplicates but keeps first-seen order, so "600519, SH600519" yields
        // one entry.
        val out = LinkedHashSet<String>()
        for (tok in raw.split(',', '，', ';', ' ', '；', '\n')) {
            // Each prefix and suffix is removed at most once, so "600519.SH" becomes "600519".
            val code = tok.trim().uppercase(Locale.ROOT).removePrefix("SZ").removePrefix("SH").removePrefix("BJ")
                .removeSuffix(".SZ").removeSuffix(".SH").removeSuffix(".BJ").trim()
            // Tokens that are not exactly six digits are scanned for standalone six-digit runs; a
            // seven-digit run matches nothing because of the lookarounds.
            if (code.length == 6 && code.all { it.isDigit() }) out += code
            else CODE_IN_TEXT.findAll(code).forEach { out += it.value }
        }
        return out.toList()
    }

    /** 文本里的独立 6 位数（如 "报 688041 一个月翻了三倍" 里抠出 688041） */
    private val CODE_IN_TEXT = Regex("""(?<!\d)\d{6}(?!\d)""")

    /** 有效代码：股票代码优先，空则回退兴趣词 */
    fun effectiveCodes(stockCodes: String, interests: String): List<String> {
        val codes = parseCodes(stockCodes)
        // Interests are parsed only when stockCodes gives no code at all.
        return codes.ifEmpty { parseCodes(interests) }
    }

    /** 代码补市场前缀：6/5/9 开头上海(sh)，4/8 开头北交所(bj)，其余深圳(sz) */
    private fun withMarket(code: String): String {
        // Expects a non-empty code, which parseCodes guarantees; "000001" becomes "sz000001".
        val prefix = when (code.first()) {
            '6', '5', '9' -> "sh"
            '4', '8' -> "bj"
            else -> "sz"
        }
        return "$prefix$code"
    }

    /** 批量拉行情。失败时返回缓存（不抛）。 */
    fun fetchQuotes(codes: String): List<Quote> = fetchQuotesOf(parseCodes(codes))

    /** 同上，但代码已解析好。带 5 分钟缓存，代码集相同才复用。 */
    fun fetchQuotesOf(list: List<String>): List<Quote> {
        if (list.isEmpty()) return emptyList()
        // The key keeps list order, so the same codes in a different order miss the cache.
        val key = list.joinToString(",")
        val now = SystemClock.elapsedRealtime()
        // The cache is reused only when the key matches, the entry is younger than 5 minutes and
        // it is non-empty.
        if (key == cacheKey && now - cacheAt < CACHE_TTL_MS && cacheQuotes.isNotEmpty()) return cacheQuotes
        val parsed = try {
            val q = list.joinToString(",") { withMarket(it) }
            val text = String(httpGetBytes("https://qt.gtimg.cn/q=$q"), Charset.forName("GBK"))
            parseQuotes(text, list)
        } catch (e: Exception) {
            Log.w("PetDebug", "股票行情抓取失败: ${e.javaClass.simpleName} ${e.message}")
            emptyList()
        }
        // An empty or failed fetch leaves the cached key, time and quotes untouched.
        if (parsed.isNotEmpty()) {
            cacheKey = key; cacheAt = now; cacheQuotes = parsed
            Log.i("PetDebug", "行情刷新 " + parsed.joinToString(" ") { "${it.name}${it.code} ${it.price} ${it.changePct}%" })
        }
        // The fallback is the last successful result, whatever its key or age.
        return parsed.ifEmpty { cacheQuotes }   // 本次拿不到就返回旧缓存
    }

    /** 带 UA 的 GET 取字节，可选 referer。 */
    private fun httpGetBytes(url: String, referer: String? = null): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
        if (referer != null) conn.setRequestProperty("Referer", referer)
        // The connection is closed even when reading throws; the exception still reaches the
        // caller.
        return try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    }

    /** 是否 A 股交易时段（北京时间 周一~周五 9:35-11:30、13:00-15:00）。
     *  法定节假日由 isTradingDay 判定。 */
    fun isTradingHours(now: Long = System.currentTimeMillis()): Boolean {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply { timeInMillis = now }
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) return false
        val minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // Minutes since midnight: 575..689 is 9:35 to 11:29 and 780..899 is 13:00 to 14:59, so
        // 10:00 (600) counts.
        return minutes in 575..689 || minutes in 780..899
    }

    // --- 判市缓存 ---
    @Volatile private var dayCheckedAt = 0L
    @Volatile private var dayIsTrading = true
    private const val DAY_TTL_MS = 20L * 60 * 1000  // 20分钟刷一次

    /** 今天是不是A股交易日：取上证指数行情里的最后成交日期，等于今天→交易日，否则休市。
     *  拿不到或出错→保守按交易日(true)。 */
    fun isTradingDay(now: Long = System.currentTimeMillis()): Boolean {
        val nowElapsed = SystemClock.elapsedRealtime()
        // Only a usable date stamp gets cached, so failed lookups are retried on the next call.
        if (dayCheckedAt > 0L && nowElapsed - dayCheckedAt < DAY_TTL_MS) return dayIsTrading
        var stamp: String? = null
        try {
            // 新浪指数行：第30字段=最后成交日期
            val text = String(httpGetBytes("https://hq.sinajs.cn/list=sh000001", "https://finance.sina.com.cn"), Charset.forName("GBK"))
            stamp = text.split('"').getOrNull(1)?.split(',')?.getOrNull(30)?.trim()
        } catch (e: Exception) {
            android.util.Log.w("PetDebug", "交易日判定失败（按交易日处理）: ${e.message}")
        }
        // This early return skips the cache update, so the fallback to true is not remembered.
        if (stamp.isNullOrBlank() || stamp.length < 10) return true  // 拿不到→保守按交易日
        // Exact string match against the yyyy-MM-dd Beijing date built below.
        val trading = stamp == beijingDate(now)
        dayCheckedAt = nowElapsed; dayIsTrading = trading
        if (!trading) android.util.Log.i("PetDebug", "今天休市：最后成交日=$stamp，${beijingDate(now)}")
        return trading
    }

    private fun beijingDate(now: Long): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply { timeInMillis = now }
        // Calendar.MONTH is zero-based, hence the +1.
        return "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }

    private fun parseQuotes(text: String, codes: List<String>): List<Quote> {
        val result = mutableListOf<Quote>()
        for (line in text.split(';')) {
            // Segments without `="`, such as the empty one after the final semicolon, give an
            // empty body and fail the size check.
            val body = line.substringAfter("=\"", "").substringBeforeLast('"')
            val f = body.split('~')
            // Lines with a blank name or price, or a price of "0.00", are dropped.
            if (f.size < 33 || f[1].isBlank() || f[3].isBlank() || f[3] == "0.00") continue
            // A non-numeric change field drops the line.
            val pct = f[32].toFloatOrNull() ?: continue
            // A zero change stays unsigned; a blank code falls back to the first requested code.
            result.add(Quote(code = f[2].ifBlank { codes.firstOrNull().orEmpty() }, name = f[1], price = f[3], changePct = (if (pct > 0) "+" else "") + f[32]))
        }
        return result
    }

    /**
     * 东方财富个股公告：拿首只股票的最新公告，返回公告标题列表。
     */
    fun fetchNews(quotes: List<Quote>, limit: Int = 3): List<String> {
        // Only the first quote's code is queried.
        val code = quotes.firstOrNull()?.code ?: return emptyList()
        return try {
            val url = "https://np-anotice-stock.eastmoney.com/api/security/ann" +
                "?sr=-1&page_size=$limit&page_index=1&ann_type=A&client_source=web&stock_list=$code"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            // A missing data or list node gives an empty result instead of an error.
            val arr = JSONObject(body).optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // 标题里有冒号时只取第一个冒号后的部分
                val t = arr.optJSONObject(i)?.optString("title").orEmpty().trim()
                // Only colons with at least one character on each side count, and the earliest
                // wins: "X: Notice" becomes "Notice", while a title ending in a colon is kept
                // whole.
                val colon = listOf(t.indexOf(':'), t.indexOf('：')).filter { it in 1 until t.length - 1 }.minOrNull()
                val title = t.substring(colon?.plus(1) ?: 0).trim()
                if (title.isNotEmpty()) out.add(title)
            }
            out
        } catch (e: Exception) {
            android.util.Log.w("PetDebug", "${e.javaClass.simpleName} ${e.message}")
            emptyList()
        }
    }
}
