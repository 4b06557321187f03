/*
 * Builds and wires the WebView for the xiaozhi console guide. The class is a (Context) -> WebView
 * function, so the caller invokes it to get a configured WebView showing the agent list. The
 * WebViewClient and the PhaseHandler inside the JS bridge get the same seenLogin, maskOn, maskText
 * and autoStartAt holders, so changes made by either one are seen by the other. The finished
 * WebView is published through the shared `web` holder, which NavigationHandler, ActionHandler and
 * PhaseHandler also receive.
 */
package com.talleto.launcher.pet

/**
 * WebView 工厂 lambda：创建 xiaozhi 控制台 WebView，挂上 WebViewClient 与
 * `XiaozhiGuide` JS 桥。捕获的 19 个参数（回调、Context、state holder、
 * URL/JS 片段）都来自 [XiaozhiGuideSheet] 的作用域。
 */
internal class XiaozhiWebViewFactory(
    private val onFinished: () -> Unit,
    private val ctx: android.content.Context,
    private val injectJs: String,
    private val seenLogin: androidx.compose.runtime.MutableState<Boolean>,
    private val maskOn: androidx.compose.runtime.MutableState<Boolean>,
    private val maskText: androidx.compose.runtime.MutableState<String>,
    private val autoStartAt: androidx.compose.runtime.MutableState<Long>,
    private val onMcpEndpointCaptured: (String) -> Unit,
    private val captured: androidx.compose.runtime.MutableState<String?>,
    private val web: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
    private val lastPhaseLogAt: androidx.compose.runtime.MutableState<Long>,
    private val lastPhaseLogged: androidx.compose.runtime.MutableState<String>,
    private val lastPhaseAt: androidx.compose.runtime.MutableState<Long>,
    private val helpMode: androidx.compose.runtime.MutableState<Boolean>,
    private val bannerText: androidx.compose.runtime.MutableState<String?>,
    private val freshCodePushed: androidx.compose.runtime.MutableState<Boolean>,
    private val otaUrl: String,
    private val code: String,
    private val codeModalPushed: androidx.compose.runtime.MutableState<Boolean>,
) : kotlin.jvm.functions.Function1<android.content.Context, android.webkit.WebView> {
    /**
     * The WebView is built from the `context` argument, while the constructor's `ctx` goes only to
     * the client and the phase handler.
     */
    override fun invoke(context: android.content.Context): android.webkit.WebView {
        return android.webkit.WebView(context).apply {
            // JavaScript must be on for the bridge and the injected script to have any effect, and
            // DOM storage lets the page keep its web storage. The wide-viewport and overview
            // settings lay the page out at its own viewport width and zoom out to fit.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Drop the WebView marker from the UA so the page sees a plain
            // mobile browser.
            settings.userAgentString = settings.userAgentString
                .replace("; wv)", ")")
            // Open the agent list directly.
            loadUrl("https://xiaozhi.me/console/agents")
            // The client receives `injectJs` plus four state holders that it shares with
            // PhaseHandler below.
            webViewClient = XiaozhiGuideWebViewClient(
                ctx = ctx,
                injectJs = injectJs,
                seenLogin = seenLogin,
                maskOn = maskOn,
                maskText = maskText,
                autoStartAt = autoStartAt,
            )
            // Page scripts reach the bridge as the global `XiaozhiGuide`.
            addJavascriptInterface(
                GuideBridge(
                    mcpEndpointCallback = McpEndpointCallback(onMcpEndpointCaptured, captured),
                    onFinished = onFinished,
                    navigationHandler = NavigationHandler(web),
                    actionHandler = ActionHandler(web),
                    phaseHandler = PhaseHandler(
                        lastPhaseLogAt = lastPhaseLogAt,
                        lastPhaseLogged = lastPhaseLogged,
                        lastPhaseAt = lastPhaseAt,
                        helpMode = helpMode,
                        seenLogin = seenLogin,
                        maskOn = maskOn,
                        bannerText = bannerText,
                        maskText = maskText,
                        autoStartAt = autoStartAt,
                        freshCodePushed = freshCodePushed,
                        ctx = ctx,
                        otaUrl = otaUrl,
                        code = code,
                        web = web,
                        codeModalPushed = codeModalPushed,
                    ),
                ),
                "XiaozhiGuide",
            )
            // Stores this WebView so the handlers holding `web` can reach it through that state.
            web.value = this
        }
    }
}
