/*
 * Lets the WebView load http(s) links itself and hands other schemes to the system. After each
 * history update or finished page, it injects the script on hosts that isXiaozhiHost accepts. It
 * then moves the shared login, mask and mask-text state through onXiaozhiUrl.
 */
package com.talleto.launcher.pet

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * 引导 WebView 的导航处理。小智官网页面在以下两处都注入 [injectJs]，并按 URL 更新遮罩状态：
 *   - doUpdateVisitedHistory：页面内路由变化
 *   - onPageFinished：页面加载完成
 */
class GuideWebViewClient(
    private val ctx: Context,
    private val injectJs: String,
    private val seenLoginDelegate: MutableState<Boolean>,
    private val maskOnDelegate: MutableState<Boolean>,
    private val maskTextDelegate: MutableState<String>,
    private val autoStartAtDelegate: MutableState<Long>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        val scheme = url.scheme.orEmpty()
        if (scheme != "http" && scheme != "https") {
            // 非 http(s) 链接交给系统拉起对应 App，不在 WebView 中加载；拉起失败则交回 WebView 处理。
            return runCatching {
                // FLAG_ACTIVITY_NEW_TASK is required because ctx is not necessarily an Activity
                // context.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }.getOrDefault(false)
        }
        // Returning false lets the WebView load http(s) URLs itself.
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // 页面内路由变化时也注入脚本，早于 onPageFinished。
        if (isXiaozhiHost(url)) view.evaluateJavascript(injectJs, null)
        onXiaozhiUrl(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (isXiaozhiHost(url)) view.evaluateJavascript(injectJs, null)
        onXiaozhiUrl(url)
    }

    /**
     * A login page lifts the mask and sets seenLoginDelegate, which nothing here clears. Any other
     * page on the host shows the mask. Its text changes only before login, or after login while
     * autoStartAtDelegate is still 0; otherwise the current text stays.
     */
    fun onXiaozhiUrl(url: String) {
        if (!isXiaozhiHost(url)) return
        if (isXiaozhiLoginPage(url)) {
            seenLoginDelegate.value = true
            maskOnDelegate.value = false           // 登录/注册页需用户操作，解除遮罩
        } else {
            maskOnDelegate.value = true
            when {
                !seenLoginDelegate.value -> maskTextDelegate.value = "正在打开小智官网，准备注册环境…"
                autoStartAtDelegate.value == 0L -> maskTextDelegate.value = "登录成功！正在自动配置，请勿操作手机…"
            }
        }
    }
}
