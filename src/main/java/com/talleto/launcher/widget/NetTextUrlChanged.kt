/*
 * Text-field callback for the url. urlInput keeps the raw text so the field shows exactly what was
 * typed.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

// 只保存 http/https 开头的地址，否则存 null；同时清掉旧的抓取结果
internal class NetTextUrlChanged(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val urlInput: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        urlInput.value = it
        val t = it.trim()
        val accept = if (t.startsWith("http://") || t.startsWith("https://")) t else null
        onUpdate(widget.copy(netText = null, url = accept, netError = null))
    }
}
