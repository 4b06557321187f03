/*
 * Sends a one-time install ping in the background and records success in private preferences.
 * reportLaunch starts doReport on an IO scope and logs any failure. doReport checks the sent flag,
 * reuses or creates a random device ID, and builds the ping URL with the current version name. It
 * then runs a blocking OkHttp GET. Only a successful response sets the flag, so failed attempts
 * repeat on later calls.
 */
package com.talleto.launcher.update

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 匿名装机激活上报（客户端单向）。
 *
 * 调用 [reportLaunch] 时，若本机从未成功上报过，就向 [PING_URL] 发一次 GET。
 * 用 SharedPreferences 的 [KEY_INSTALL_SENT] 标记「已上报」，成功后置 true —— 之后直接跳过。
 *
 * 任何异常（网络断开/超时/非成功响应）→ 只打日志，[KEY_INSTALL_SENT] 保持 false，
 * 下次调用再试。用户无感知。
 */
object UsagePing {
    private const val TAG = "UsagePing"
    private const val PREFS = "usage_ping"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_INSTALL_SENT = "install_sent"
    const val PING_URL = "https://stats.launcher.example/ping"

    /**
     * The two timeouts cap how long each attempt can wait, and the interceptor replaces the
     * User-Agent header on every outgoing request.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) Boundless/2.0")
                .build()
            chain.proceed(req)
        }
        .build()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reportLaunch calls
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 提交一次「装机激活」上报，只在本机从未成功上报过时才真打。
     * 异常一律吞掉只打日志 —— 用户无感知，下次调用再试。
     */
    fun reportLaunch(context: Context) {
        scope.launch {
            // The application context goes to the coroutine in place of the caller's context.
            runCatching { doReport(context.applicationContext) }
                .onFailure { Log.w(TAG, "装机上报失败（下次启动再试）：${it.message}") }
        }
    }

    /** 实际上报：已上报过则跳过；否则带版本号与匿名 ID 请求 ping 端点，成功后写标记。 */
    private suspend fun doReport(context: Context): Unit = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_INSTALL_SENT, false)) {       // 已上报过 → 直接跳过（装机只报一次）
            Log.i(TAG, "装机已上报过，跳过（一次激活只报一次）")
            return@withContext
        }
        // The ID is saved before the request, so retries after a failure send the same ID.
        val id = prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val generated = UUID.randomUUID().toString()       // 首装生成随机匿名 ID
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            generated
        }
        val fv = AppUpdateHub.currentVersionName(context)    // 本机当前版本
        val url = buildString {                                // ping 端点：?ev=install&v=...&id=...
            append(PING_URL)
            append("?ev=install")
            append("&v=").append(URLEncoder.encode(fv, "UTF-8"))
            append("&id=").append(id)
        }
        // A non-2xx code becomes an exception, which skips the flag write below and sends the
        // failure to reportLaunch's log.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        }
        prefs.edit().putBoolean(KEY_INSTALL_SENT, true).apply() // 成功才置 true，一次激活只报一次
        Log.i(TAG, "装机上报成功")
    }
}
