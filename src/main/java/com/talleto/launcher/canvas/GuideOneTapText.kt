/*
 * Renders the dialog's body text, picking one of two fixed messages from oneTapAsk.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** 正文说明。 */
internal class GuideOneTapText(private val oneTapAsk: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only 1 gets the full setup message; any other value gets the just-enabled pet message.
        // The 21sp line height is 1.5 times the 14sp font.
        Text(
            if (oneTapAsk == 1) {
                "要不要现在一键配置桌面宠物和小智AI？程序会自动完成全部配置，预计 2~3 分钟。\n" +
                    "中间需要您注册/登录一次小智账号（免费），到时请您配合操作。"
            } else {
                "您开启了桌面宠物。她要接上小智AI才能开口说话。\n" +
                    "要不要现在一键配置？程序会自动完成全部配置，预计 2~3 分钟，" +
                    "中间需要您注册/登录一次小智账号（免费）。"
            },
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
    }
}
