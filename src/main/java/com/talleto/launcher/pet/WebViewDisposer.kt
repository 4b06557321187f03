/*
 * Serves as the cleanup result of a Compose DisposableEffect, destroying the WebView held in
 * webDelegate when the effect leaves composition.
 */
package com.talleto.launcher.pet

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// 销毁小智官网 WebView，异常忽略。'disposableEffectScope' 仅被持有，从未被访问。
class WebViewDisposer(
    @Suppress("UNUSED") private val disposableEffectScope: DisposableEffectScope,
    private val webDelegate: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // When webDelegate holds null, nothing happens.
        runCatching { webDelegate.value?.destroy() }
    }
}
