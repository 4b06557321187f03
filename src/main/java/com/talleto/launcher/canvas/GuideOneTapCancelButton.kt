/*
 * Renders the dialog's cancel button and passes the launcher's one-tap cancel action straight
 * through as its click handler.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 放弃配置。 */
internal class GuideOneTapCancelButton(private val actions: LauncherActions) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label comes from a shared composable content lambda.
        TextButton(onClick = actions.onOneTapCancel, content = `ComposableSingletons$LauncherCanvasScreenKt`.lambda_2)
    }
}
