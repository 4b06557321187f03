/*
 * Checks a remote JSON version manifest. When the manifest advertises a higher versionCode than
 * the installed app, it publishes a PendingUpdate into pending. autoCheck runs on a background
 * scope and calls check only when THROTTLE_MS has passed since the timestamp that check stores
 * after each successful fetch, manual or automatic. check goes through SignatureGuard,
 * fetchManifest and httpGet, then compares version codes; failures are logged and toasted only for
 * manual checks.
 */
package com.talleto.launcher.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * 版本检查：拉取版本清单，versionCode 较大就弹窗提示。
 *
 * - 自动检查：每 4 小时最多一次（静默）。
 * - 手动检查：立即触发，更新弹窗；已是最新会 Toast「已是最新版本」。
 * - 网络/解析错误只记日志（不影响主流程），手动检查才回执。
 */
object AppUpdateHub {
    private const val TAG = "AppUpdate"
    private const val PREFS = "app_update"
    private const val KEY_LAST_CHECK = "last_check_ms"
    /**
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    private const val THROTTLE_MS = 4 * 60 * 60 * 1000L

    const val CHECK_URL = "https://updates.example/version.json"
    const val DOWNLOAD_PAGE = "https://updates.example/download.html"

    data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val notes: String,
        val apkUrl: String,
        val pageUrl: String,
        val minVersionCode: Long,
    )

    /**
     * 一次待处理的更新提示。debugPreview = true 表示这是测试预览，
     * 正常自动/手动检查时永远是 false。
     */
    data class PendingUpdate(
        val info: UpdateInfo,
        val currentVersionName: String,
        val force: Boolean,
        val debugPreview: Boolean,
    )

    /**
     * Holds at most one prompt: each check that finds a newer version, or a debug preview,
     * overwrites it, and dismiss resets it to null; an up-to-date result leaves an earlier value
     * untouched.
     */
    val pending = MutableStateFlow<PendingUpdate?>(null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The interceptor sets the User-Agent header on every request, and the timeouts bound how long
     * a check can wait before it falls into the error path of check.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android) Boundless/2.0")
                    .build(),
            )
        }
        .build()

    /** 当前 App 的 versionCode；读取失败返回 0。 */
    fun currentVersionCode(context: Context): Long = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 longVersionCode is read; older devices fall back to the int versionCode. Any
        // failure yields 0, so any manifest with a positive versionCode then counts as newer.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }.getOrDefault(0L)

    fun currentVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /** 自动检查（静默）：4 小时内查过就跳过；有新版就弹窗。 */
    fun autoCheck(context: Context) {
        scope.launch {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val last = sp.getLong(KEY_LAST_CHECK, 0L)
            // Example: a check 3 hours ago gives 10,800,000, below 14,400,000, so this run is
            // skipped. A missing key reads as 0, so the first run proceeds.
            if (System.currentTimeMillis() - last < THROTTLE_MS) {
                Log.i(TAG, "自动检查：4 小时内已查过，跳过")
                return@launch
            }
            check(context, manual = false)
        }
    }

    /**
     * 立即检查。
     * @param manual true = 用户主动点「检查更新」（已是最新要 Toast；有新版一定弹窗）。
     * @param debugForceDialog true = 测试入口，无论新旧都弹窗（演示用）。
     */
    suspend fun check(context: Context, manual: Boolean, debugForceDialog: Boolean = false) {
        val appContext = context.applicationContext
        // 签名校验不通过：不做检查，手动检查时提示去官网下正版。
        if (!SignatureGuard.isOfficial(appContext)) {
            if (manual) showMainToast(appContext, "安装包签名异常，请到官网下载正版")
            return
        }
        // HTTP status, oversized body, network and JSON errors all land in the catch; the
        // timestamp is written only after this, so a failed fetch lets the next autoCheck retry.
        val info = try {
            fetchManifest()
        } catch (e: Throwable) {
            Log.w(TAG, "拉取版本清单失败：${e.message}")
            if (manual) showMainToast(appContext, "检查更新失败，请检查网络后重试")
            return
        } ?: run {
            if (manual) showMainToast(appContext, "检查更新失败，请检查网络后重试")
            return
        }
        // 任何一次成功拉到清单都更新节流时间戳（只节流「自动」检查）
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

        val cur = currentVersionCode(appContext)
        // Installed 5 with minVersionCode 7 gives force = true; a missing minVersionCode reads as
        // 0 and does not force.
        val force = cur < info.minVersionCode
        // The debug branch is tested first, so it shows the dialog even when versionCode is not
        // greater; an equal versionCode counts as up to date.
        when {
            // 测试预览：无论新旧都弹窗
            debugForceDialog -> pending.value = PendingUpdate(info, currentVersionName(appContext), force, debugPreview = true)
            info.versionCode > cur -> pending.value = PendingUpdate(info, currentVersionName(appContext), force, debugPreview = false)
            else -> if (manual) {
                showMainToast(appContext, "已是最新版本 v${currentVersionName(appContext)}")
            } else {
                Log.i(TAG, "自动检查：已是最新（versionCode=$cur）")
            }
        }
    }

    fun dismiss() { pending.value = null }

    /** 用浏览器打开下载地址：优先 apkUrl，其次 pageUrl，都为空时用官网下载页。 */
    fun openDownload(context: Context, info: UpdateInfo?) {
        // Blank values, which optString also returns for missing keys, are skipped in the order
        // apkUrl, pageUrl, DOWNLOAD_PAGE.
        val target = info?.apkUrl?.takeIf { it.isNotBlank() }
            ?: info?.pageUrl?.takeIf { it.isNotBlank() }
            ?: DOWNLOAD_PAGE
        runCatching {
            // NEW_TASK lets a non-activity context start the browser; runCatching turns a missing
            // handler into the log and toast below.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            Log.w(TAG, "打开浏览器失败：${it.message}")
            showMainToast(context.applicationContext, "未找到浏览器，请到官网下载：$DOWNLOAD_PAGE")
        }
    }

    private suspend fun fetchManifest(): UpdateInfo? = withContext(Dispatchers.IO) {
        val body = httpGet(CHECK_URL, maxBytes = 64 * 1024L)
        // Malformed JSON throws here and reaches the catch in check; absent fields become 0 or
        // empty strings.
        val o = JSONObject(String(body, Charsets.UTF_8))
        UpdateInfo(
            versionCode = o.optLong("versionCode"),
            versionName = o.optString("versionName"),
            notes = o.optString("notes"),
            apkUrl = o.optString("apkUrl"),
            pageUrl = o.optString("pageUrl"),
            minVersionCode = o.optLong("minVersionCode"),
        )
    }

    private fun httpGet(url: String, maxBytes: Long): ByteArray {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val ins = resp.body?.byteStream() ?: throw IOException("响应为空")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                // The size test runs before each write, so with maxBytes 65,536 a body of exactly
                // 65,536 bytes passes and 65,537 throws.
                if (out.size() + n > maxBytes) throw IOException("响应过大")
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    private fun showMainToast(context: Context, msg: String) {
        val app = context.applicationContext
        // Toast needs a Looper thread; autoCheck runs on Dispatchers.IO, so from there the toast
        // is posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
