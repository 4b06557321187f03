/*
 * Looks up the WebView on each call, so it can be built before the WebView exists. The arguments
 * pass unchanged to injectTap.
 */
package com.talleto.launcher.pet

import android.webkit.WebView

import androidx.compose.runtime.MutableState

// 向引导 WebView 合成一次 tap；WebView 尚未就绪则丢弃。
internal class TapInjector(
    private val webDelegate: MutableState<WebView?>,
) : (Float, Float, Int) -> Unit {
    override fun invoke(x: Float, y: Float, pointer: Int) {
        webDelegate.value?.let { injectTap(it, x, y, pointer) }
    }
}
