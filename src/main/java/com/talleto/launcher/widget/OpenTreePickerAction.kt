/*
 * Callback that launches the given tree picker with a null input; its result goes to the
 * launcher's registered callback.
 */
package com.talleto.launcher.widget

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenTreePickerAction(
    private val treePicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        treePicker.launch(null)
    }
}
