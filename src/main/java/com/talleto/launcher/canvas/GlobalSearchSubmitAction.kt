/*
 * Keyboard action handler that passes the close callback, context, widget and query state to
 * submit whenever the IME action fires.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

/**
 * onAction for the bar's keyboard: submits the current query.
 */
private class GlobalSearchSubmitAction(
    private val onClose: () -> Unit,
    private val context: Context,
    private val widget: WidgetData,
    private val query: MutableState<String>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(p1: KeyboardActionScope) {
        // Passes the state holder itself, not a copy of its current text.
        submit(onClose, context, widget, query)
    }
}
