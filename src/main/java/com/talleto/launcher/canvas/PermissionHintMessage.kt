/*
 * Renders the hint's body as the dialog message, in white at 85% alpha (the same as the dialog's
 * textContentColor), at 13sp with a 19sp line height.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 授权提示说明。 */
internal class PermissionHintMessage(
    private val hint: ComponentPermissionHint,
) {
    @Composable
    operator fun invoke() {
        Text(
            hint.body,
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}
