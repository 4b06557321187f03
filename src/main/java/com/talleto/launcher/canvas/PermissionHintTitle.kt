/*
 * Builds the dialog title by putting the hint's components in corner brackets, followed by the
 * permission label, set in semibold.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** 授权提示标题。 */
internal class PermissionHintTitle(
    private val hint: ComponentPermissionHint,
) {
    @Composable
    operator fun invoke() {
        Text(
            "「${hint.components}」需要${hint.permissionLabel}",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
