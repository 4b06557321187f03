package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

// Forwards the menu's copy action to startWidgetCopy with the captured state.
internal class StartWidgetCopyCallback(
    private val context: Context,
    private val selectedChildIdDelegate: MutableState<String?>,
    private val selectedIdDelegate: MutableState<String?>,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val pasteSourceIdDelegate: MutableState<String?>,
    private val alignMenuOpenDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Delegates to the top-level startWidgetCopy function, passing all captured state from this class.
     */
    override fun invoke() {
        // Three MutableState<String?> arguments share a type: the selected child, the selected id
        // and the paste source. Swapping them still compiles, so keep startWidgetCopy's parameter
        // order.
        startWidgetCopy(
            context, selectedChildIdDelegate,
            selectedIdDelegate, widgetsDelegate, pasteSourceIdDelegate, alignMenuOpenDelegate
        )
    }
}
