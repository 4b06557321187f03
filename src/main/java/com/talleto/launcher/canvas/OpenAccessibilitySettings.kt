/*
 * Opens the system accessibility settings screen when invoked.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.BoxScope

internal class OpenAccessibilitySettings(
    private val thisBox: BoxScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Any exception from startActivity, such as no activity handling the intent, is swallowed.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
