/*
 * Renders the dialog title in semibold, worded by the same oneTapAsk rule as the body text.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** 标题。 */
internal class GuideOneTapTitle(private val oneTapAsk: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 1 selects the setup title, and any other value selects the pet-enabled title.
        Text(
            if (oneTapAsk == 1) "配置桌面宠物和小智AI" else "开启桌面宠物啦",
            fontWeight = FontWeight.SemiBold
        )
    }
}
