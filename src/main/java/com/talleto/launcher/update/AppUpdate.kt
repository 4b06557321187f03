/*
 * Shows the app-wide update prompts from AppUpdateHub state. On first composition it checks the
 * installed package signature. A mismatch sets a local flag and stops there. Otherwise, after an
 * 8-second wait, it reports the launch and starts the automatic update check. A non-null pending
 * value shows the upgrade dialog with its buttons for dismiss and openDownload. The flag alone,
 * with nothing pending, shows a security reminder that leads to the download with no version info.
 * Both dialogs use the same centred white card and LightSheetTheme colours.
 */
package com.talleto.launcher.update

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talleto.launcher.ui.LightSheetTheme
import com.talleto.launcher.ui.LocalSheetColors
import kotlinx.coroutines.delay

/**
 * 全局更新弹窗容器：由 AppUpdateHub.pending != null 驱动升级弹窗；
 * 签名与官方不符时改为显示安全提醒弹窗。
 */
@Composable
fun AppUpdateDialogHost() {
    // The context is captured once here and reused by the effect and both dialogs' click handlers.
    val context = LocalContext.current
    // collectAsState recomposes this host whenever the hub's pending value changes, so a non-null
    // value opens the dialog and null closes it.
    val pending by AppUpdateHub.pending.collectAsState()
    // 签名校验未通过 → 展示"安全提醒"专用升级弹窗（不显示版本更新内容，仅引导下载正版），
    // 期间完全不自动检查/下载。
    var tampered by remember { mutableStateOf(false) }

    // With Unit as key, the effect runs once per entry into composition, not on each
    // recomposition. Leaving composition cancels it.
    LaunchedEffect(Unit) {
        val ok = SignatureGuard.isOfficial(context)
        // Until this check finishes, tampered stays false, so the first frames never show the
        // security dialog.
        tampered = !ok
        if (!ok) {
            Log.w("SignatureGuard", "签名与官方不符：跳过自动更新检查，仅提醒用户")
            // Returning early skips both the delay and the launch report, so a mismatched build
            // never reaches reportLaunch or autoCheck.
            return@LaunchedEffect
        }
        // 延后 8 秒再上报启动并自动检查更新。
        delay(8000)
        // These calls run only after the 8000 ms delay completes. If the host leaves composition
        // during the wait, the coroutine is cancelled and neither runs.
        UsagePing.reportLaunch(context)
        AppUpdateHub.autoCheck(context)
    }

    // ── 升级弹窗：pending != null 即弹出 ──
    pending?.let { pu ->
        LightSheetTheme {
            // Back press or an outside tap dismisses only when the update is not forced. A forced
            // update also gets no "later" button, so the only way out is the update button.
            Dialog(
                onDismissRequest = { if (!pu.force) AppUpdateHub.dismiss() },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // The colours come from LightSheetTheme just above. Reading them inside the Dialog
                // relies on the composition local reaching the dialog content.
                val c = LocalSheetColors.current
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Because usePlatformDefaultWidth is false, the card's width is set only by
                    // the 40dp side padding. On a 360dp-wide screen the card is 280dp wide.
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        shadowElevation = 12.dp,
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A preview marker is added to the title only when debugPreview is
                            // set. The version string comes straight from pu.info.
                            Text(
                                "发现新版本 v${pu.info.versionName}" +
                                    if (pu.debugPreview) "（预览）" else "",
                                color = c.textPrimary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "当前版本 v${pu.currentVersionName} → 新版本 v${pu.info.versionName}",
                                color = c.textSecondary,
                                fontSize = 13.sp,
                            )
                            // Blank or whitespace-only notes drop the whole section, including its
                            // spacer. Long notes are capped at 320dp and scroll, so the buttons
                            // stay on screen.
                            if (pu.info.notes.isNotBlank()) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    pu.info.notes,
                                    modifier = Modifier
                                        .heightIn(max = 320.dp)
                                        .verticalScroll(rememberScrollState()),
                                    color = c.textSecondary,
                                    fontSize = 13.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                            // The forced-update warning uses the accent colour so that it stands
                            // apart from the secondary text above it.
                            if (pu.force) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    "本次为必需更新（修复重要问题），请更新后继续使用。",
                                    color = c.accent,
                                    fontSize = 12.sp,
                                )
                            }
                            Spacer(Modifier.height(16.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The dismiss button and its 4dp gap are left out together for
                                // forced updates, so the update button stays right-aligned on its
                                // own.
                                if (!pu.force) {
                                    TextButton(onClick = { AppUpdateHub.dismiss() }) {
                                        Text("下次再说", color = c.textSecondary)
                                    }
                                    Spacer(Modifier.width(4.dp))
                                }
                                // dismiss runs before openDownload for forced updates too, and the
                                // chosen version's info is passed along.
                                Button(
                                    onClick = {
                                        AppUpdateHub.dismiss()
                                        AppUpdateHub.openDownload(context, pu.info)
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = c.chipSelectedBg),
                                ) { Text("立即更新", color = Color.White) }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── 签名不符 → 安全提醒（仅引导下载正版，不含更新日志）──
    if (tampered && pending == null) {
        // This dialog only shows while nothing is pending, so an update dialog always takes
        // precedence. The check re-runs on each recomposition of the host.
        LightSheetTheme {
            // Every exit path, whether back press, outside tap, ignore or download, clears the
            // local flag. The reminder therefore appears at most once per composition of this
            // host.
            Dialog(
                onDismissRequest = { tampered = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                val c = LocalSheetColors.current
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        shadowElevation = 12.dp,
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Unlike the upgrade dialog, this one shows no version numbers or
                            // notes, only the warning text and two actions.
                            Text("安全提醒", color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(14.dp))
                            Text(
                                "当前安装包的签名与官方版本不符，可能是被他人修改过的安装包（二次打包）。\n\n" +
                                    "为保障安全，请到官网下载正版。注意：修改过的安装包无法直接覆盖安装官方版本，" +
                                    "需先卸载再安装。",
                                color = c.textSecondary,
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                            )
                            Spacer(Modifier.height(16.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TextButton(onClick = { tampered = false }) { Text("忽略", color = c.textSecondary) }
                                Spacer(Modifier.width(4.dp))
                                // The flag is cleared before openDownload is called, and null is
                                // passed because this path has no update info to hand over.
                                Button(
                                    onClick = {
                                        tampered = false
                                        AppUpdateHub.openDownload(context, null)
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = c.chipSelectedBg),
                                ) { Text("前往下载", color = Color.White) }
                            }
                        }
                    }
                }
            }
        }
    }
}
