/*
 * Wraps Compose MutableState reads and writes in small helpers, and pushes an activation code into
 * a WebView page. pushFreshActivationCode fetches a new code through XiaozhiClient.fetchOta and
 * sends the result to the page's __xzSetCode function. The WebView is shared through a
 * MutableState: setWebView stores it, and readWebView reads it only when a fetch result arrives. A
 * null view at that moment means nothing is sent.
 */
package com.talleto.launcher.pet

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun readText(state: MutableState<String>): String = state.value

internal fun readWebView(state: MutableState<WebView?>): WebView? = state.value

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each setter writes state.value directly, so any composable reading the same state recomposes
 * with the new value.
 */
internal fun setVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readSubtitle(state: MutableState<String>): String = state.value

private fun readDelay(state: MutableState<Long>): Long = state.value

internal fun setDelay(state: MutableState<Long>, l: Long) {
    state.value = l
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

internal fun setEnabled(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readElapsed(state: MutableState<Long>): Long = state.value

internal fun setElapsed(state: MutableState<Long>, l: Long) {
    state.value = l
}

internal fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readChecked(state: MutableState<Boolean>): Boolean = state.value

internal fun setChecked(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readStatus(state: MutableState<String>): String = state.value

internal fun readTimestamp(state: MutableState<Long>): Long = state.value

internal fun setTimestamp(state: MutableState<Long>, l: Long) {
    state.value = l
}

/**
 * 现取一个新激活码再推给网页。
 * 现取失败重试 2 次（延时 3 秒递调），仍失败再回退传入的 [code]。
 */
internal fun pushFreshActivationCode(context: Context, otaUrl: String, code: String, webView: MutableState<WebView?>) {
    android.util.Log.i("PetDebug", "XZGuide: 开始现取激活码…")
    // Local recursive helper that builds a new XiaozhiClient on every try. Retries are posted to
    // the main looper rather than run in a loop.
    fun attempt(tries: Int) {
        val client = XiaozhiClient(context.applicationContext)
        client.fetchOta(otaUrl) { result ->
            val fresh = result?.activation
            when {
                // A null result, a null activation and an empty string all count as a failed
                // fetch.
                !fresh.isNullOrEmpty() -> {
                    android.util.Log.i("PetDebug", "XZGuide: 推送激活码给网页 ${maskActivationCode(fresh)}（现取最新，第 $tries 次）")
                    // The WebView is read when the result arrives, not when the fetch starts. If
                    // it has been cleared to null by then, nothing is pushed; the push runs on its
                    // UI thread. JSONObject.quote escapes the code into a JS string literal. The
                    // guard makes the call do nothing when the page has not defined __xzSetCode.
                    readWebView(webView)?.let { w -> w.post { w.evaluateJavascript("if (window.__xzSetCode) window.__xzSetCode(${JSONObject.quote(fresh)});", null) } }
                }
                // Trace: try 1 fails and schedules try 2 after 3 s. Try 2 fails and schedules try
                // 3. When try 3 fails, tries < 3 is false, so the fallback branch runs. That makes
                // at most three fetches with about 6 s of added delay.
                tries < 3 -> {
                    android.util.Log.i("PetDebug", "XZGuide: 现取激活码失败（第 $tries 次），3 秒后重试")
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ attempt(tries + 1) }, 3000)
                }
                else -> {
                    // The fallback code is pushed as given, with no emptiness check.
                    android.util.Log.i("PetDebug", "XZGuide: 推送激活码给网页 ${maskActivationCode(code)}（3 次现取失败，回退自带）")
                    readWebView(webView)?.let { w -> w.post { w.evaluateJavascript("if (window.__xzSetCode) window.__xzSetCode(${JSONObject.quote(code)});", null) } }
                }
            }
        }
    }
    attempt(1)
}

internal fun setText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Setting null here cancels any push still pending, because results read this state late.
 */
internal fun setWebView(state: MutableState<WebView?>, view: WebView?) {
    state.value = view
}

internal fun setTitle(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setSubtitle(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStatus(state: MutableState<String>, s: String) {
    state.value = s
}
