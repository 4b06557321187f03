/*
 * Handles the folder picker's result: a null URI returns with no change; otherwise it requests
 * lasting read access, then reports the widget with the URI string as its local source.
 */
package com.talleto.launcher.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import com.talleto.launcher.data.WidgetData

internal class TreePickerResultHandler(
    private val settingsGroup: ColumnScope,
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
    private val sheetContext: Context,
) : Function1<Uri?, Unit> {
    override fun invoke(uri: Uri?) {
        uri ?: return
        // Keep read access to the picked folder across restarts; failures are ignored.
        runCatching {
            sheetContext.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // Runs even when persisting failed, so the source can be saved without lasting access.
        onUpdate(widget.copy(localSourceUri = uri.toString()))
    }
}
