/*
 * Emits the one-tap Xiaozhi setup label as row content, drawn in the sheet's accent color and
 * semibold weight so it stands out.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talleto.launcher.ui.SheetColors

@Composable
internal fun RowScope.XiaozhiConfigLabel(sheetColors: SheetColors) {
    Text("一键配置小智", color = sheetColors.accent, fontWeight = FontWeight.SemiBold)
}
