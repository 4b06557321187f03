/*
 * Stores a composable for a BoxScope slot that shows "widget unavailable (may have been
 * uninstalled)" as centered, dimmed text.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * The \n splits the message into two centered lines spaced 15.sp apart at 11.sp font size, and
 * alpha 0.45 dims the white text.
 */
internal val widgetViewLambda1: @Composable BoxScope.() -> Unit = {
    Text("小组件不可用\n(可能已被卸载)",
        color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
        textAlign = TextAlign.Center, lineHeight = 15.sp
    )
}
