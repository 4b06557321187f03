/*
 * Draws the card that asks the user to turn on pop-up notifications for pet voice messages. It is
 * a white rounded Surface holding a title, an explanatory body and two chips, with text colours
 * taken from LocalSheetColors. The decline chip calls declineNotifAsk. The accept chip calls
 * acceptNotifAsk first, then opens settings only when PetVoiceNotify.enabled reports notifications
 * off.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.pet.PetVoiceManager
import com.talleto.launcher.pet.PetVoiceNotify
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SourceChip

/**
 * "开启弹窗提醒"对话框的内容卡片。
 */
internal class PetVoiceAskNotifContent(private val vm: PetVoiceManager, private val ctx: Context) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Horizontal padding of 32.dp keeps the card inset from its parent's edges, and
        // shadowElevation 12.dp lifts it above what lies behind.
        Surface(Modifier.fillMaxWidth().padding(horizontal = 32.dp), RoundedCornerShape(20.dp), Color.White, shadowElevation = 12.dp) {
            Column(Modifier.padding(horizontal = 22.dp, vertical = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "开启弹窗提醒",
                    color = LocalSheetColors.current.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                // Explicit newlines put each of the two required steps on its own line, and
                // lineHeight 18.sp at fontSize 12.sp spaces the wrapped body text.
                Text(
                    "小米/红米系统默认关着「无疆桌面」的通知，且「悬浮通知」藏在\n" +
                        "「宠物传声」类别里，都开着才有横幅：\n" +
                        "① 总开关「显示通知」要打开\n" +
                        "② 进「宠物传声」类别打开「悬浮通知」\n" +
                        "开着它们，家人传声时哪怕你在别的应用，也能立刻收到横幅；回桌面后宠物照常播给你听。",
                    color = LocalSheetColors.current.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Both chips take weight 1f, so they split the width left after the 10.dp
                    // spacer equally.
                    SourceChip("暂不", false, Modifier.weight(1f)) { vm.declineNotifAsk() }
                    Spacer(Modifier.size(10.dp))
                    SourceChip("去开启", true, Modifier.weight(1f)) {
                        vm.acceptNotifAsk()
                        // Checking enabled after accepting means a user whose notifications are
                        // already on just confirms, without being sent to system settings.
                        if (!PetVoiceNotify.enabled(ctx)) PetVoiceNotify.openSettings(ctx)
                    }
                }
            }
        }
    }
}
