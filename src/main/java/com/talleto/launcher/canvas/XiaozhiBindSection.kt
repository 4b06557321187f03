/*
 * Renders the bind card for the Xiaozhi voice assistant in one of three states read from
 * XiaozhiBindUi: bound, activation code available, or still waiting for a code. The state picks
 * both the message body and which button, if any, appears at the bottom right. The buttons only
 * call callbacks on LauncherActions, so the card changes only when the caller supplies a new ui.
 * xiaozhiDialogContent wraps the section in a rounded card coloured from the sheet's composition
 * local.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SheetColors

@Composable
fun XiaozhiBindSection(
    ui: XiaozhiBindUi,
    colors: SheetColors,
    actions: LauncherActions
) {
    Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp)) {
        // The title has only two forms: bound, or not yet bound, which covers both the code and
        // waiting states.
        Text(
            if (ui.bound) "小智绑定成功"
            else "绑定小智语音助手",
            color = colors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(14.dp))
        // Branch order matters: bound wins even if a code is still set, and an empty code falls
        // through to the waiting message.
        if (ui.bound) {
            Text(
                "已成功绑定！\n\n现在回到桌面，桌面宠物会第一时间开口跟你打招呼（语音+气泡）。",
                color = colors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        } else if (ui.code.isNotEmpty()) {
            Text("激活码", color = colors.textHint, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                ui.code,
                color = colors.accent,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "点下方「一键配置小智」程序会自动完成全部配置：引导注册 → 添加设备（激活码自动帮你填）→ 选角色 → 抓 MCP 接入点填入桌面，全程不碰你的密码，中间需要你配合注册/登录一次；绑定成功后这里会自动提示。",
                color = colors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        } else {
            Text(
                "正在连接小智服务，请稍候…",
                color = colors.textSecondary,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // This mirrors the middle branch, so the waiting state shows no button at all.
            if (!ui.bound && ui.code.isNotEmpty()) {
                TextButton(onClick = actions.onOneTapConfig) {
                    Text("一键配置小智", color = colors.accent)
                }
            }
            // The two conditions exclude each other, so at most one button is ever shown.
            if (ui.bound) {
                TextButton(onClick = actions.onDismissXiaozhiBind) {
                    Text("好的", color = colors.accent)
                }
            }
        }
    }
}

/** The bind dialog's card (in the settings sheet): the bind section on the sheet's colours. */
@Composable
internal fun xiaozhiDialogContent(ui: XiaozhiBindUi, actions: LauncherActions) {
    // Colours come from the composition local rather than a parameter, so the card follows the
    // enclosing sheet's theme.
    val colors = LocalSheetColors.current
    Surface(Modifier.fillMaxWidth().padding(horizontal = 32.dp), RoundedCornerShape(20.dp), colors.cardBg) {
        XiaozhiBindSection(ui, colors, actions)
    }
}
