/*
 * Opens the website string as an ACTION_VIEW intent. NEW_TASK lets a non-activity context start
 * it, and runCatching swallows any throw, such as when no app can handle the link.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope

internal class OpenWebsiteAction(
    private val settingsGroup: ColumnScope,
    private val context: Context,
    private val website: String,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(website))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
