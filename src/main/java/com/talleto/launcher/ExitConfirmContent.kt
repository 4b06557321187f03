/*
 * Builds the body of an exit confirmation that appears when the user has not agreed to the user
 * agreement and privacy policy. It takes its text colors from the given SheetColors. It shares the
 * showExitConfirm flag with the actions that open and close the confirmation. Both buttons clear
 * that flag, and only the first also ends the app's activities.
 */
package com.talleto.launcher

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.ui.SheetColors

private class ExitConfirmContent(
    private val colors: SheetColors,
    private val showExitConfirm: MutableState<Boolean>,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp)) {
            Text("未同意协议", color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text(
                "需要同意《用户协议》与《隐私政策》才能使用无疆桌面。确定要退出吗？",
                color = colors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Equal weights split the row width evenly between the two buttons, with 12 dp
                // between them.
                ConsentButton(
                    text = "退出应用",
                    primary = false,
                    modifier = Modifier.weight(1f),
                ) {
                    // The flag is cleared first; if context is not an Activity, the as? cast
                    // yields null, so finishAffinity is skipped and only the dialog closes.
                    showExitConfirm.value = false
                    (context as? Activity)?.finishAffinity()
                }
                ConsentButton(
                    text = "再想想",
                    primary = true,
                    modifier = Modifier.weight(1f),
                ) { showExitConfirm.value = false }
            }
        }
    }
}
