/*
 * Renders the dialog's confirm button and passes the launcher's one-tap confirm action straight
 * through as its click handler.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 确认按钮：一键配置。 */
internal class GuideOneTapConfirmButton(private val actions: LauncherActions) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label comes from a shared composable content lambda.
        TextButton(onClick = actions.onOneTapConfirm, content = `ComposableSingletons$LauncherCanvasScreenKt`.lambda_1)
    }
}
