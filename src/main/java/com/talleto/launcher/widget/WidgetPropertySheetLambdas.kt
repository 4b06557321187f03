/*
 * Stores two composable text labels: "取消" (cancel) for a RowScope slot, and a white, semibold,
 * 17.sp title "选择浏览器" (choose browser) that needs no receiver scope.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this block fill row-typed content slots, and the 0xFF prefix makes
 * the ARGB color fully opaque.
 */
internal val widgetPropertySheetLambda1: @Composable RowScope.() -> Unit = {
    Text("取消",
        color = Color(0xFF9DC1FF)
    )
}

internal val widgetPropertySheetLambda2: @Composable () -> Unit = {
    Text("选择浏览器",
        color = Color.White, fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold
    )
}
