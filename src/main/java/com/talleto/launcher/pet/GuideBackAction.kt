/*
 * Handles a back press in the guide by stepping the WebView back through its history.
 */
package com.talleto.launcher.pet

import android.webkit.WebView

import androidx.compose.runtime.MutableState

// 引导 WebView 内返回：WebView 能返回则回退上一页，否则关闭引导流程。
internal class GuideBackAction(
    private val onDismiss: () -> Unit,
    private val webDelegate: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        val web = webDelegate.value
        // A null WebView counts as unable to go back, so the guide is dismissed.
        if (web?.canGoBack() == true) web.goBack() else onDismiss()
    }
}
