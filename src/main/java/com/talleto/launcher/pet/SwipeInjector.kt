/*
 * Reads webDelegate on every invocation, so one injector keeps working after the WebView is
 * created or replaced. The arguments pass unchanged to injectSwipe.
 */
package com.talleto.launcher.pet

import android.webkit.WebView

import androidx.compose.runtime.MutableState

// 向引导 WebView 合成一次 swipe；WebView 尚未就绪则丢弃。
internal class SwipeInjector(
    private val webDelegate: MutableState<WebView?>,
) : (Float, Float, Float, Float, Int) -> Unit {
    override fun invoke(startX: Float, startY: Float, endX: Float, endY: Float, steps: Int) {
        webDelegate.value?.let { injectSwipe(it, startX, startY, endX, endY, steps) }
    }
}
