/*
 * Renders the about section inside a settings column: two label/value rows for the version name
 * and the author, then action rows for the website and for checking updates, with dividers between
 * them. The row labels are fixed Chinese strings, and the values come from the caller. One
 * remembered coroutine scope is created here and handed to the update-check action, so a click can
 * start suspending work without blocking the UI.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.ui.SettingActionRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade

@Composable
internal fun ColumnScope.appInfoContent(
    website: String,
    ctx: Context,
    colors: SheetColors,
    versionName: String,
    author: String,
) {
    // This scope is tied to the composable's lifetime, so an update check launched in it is
    // cancelled when this content leaves composition.
    val aboutScope = rememberCoroutineScope()
    Row(
        Modifier.sheetDimFade().fillMaxWidth()
            .padding(horizontal = settingsRowPadding, vertical = 12.dp)
            .then(Modifier),
        verticalAlignment = Alignment.Top,
    ) {
        Text("版本", color = colors.textPrimary, fontSize = 15.sp)
        // The weighted spacer takes all the free width, which pushes the value text to the row's
        // right edge.
        Spacer(Modifier.weight(1f))
        Text(versionName, color = colors.textSecondary, fontSize = 15.sp)
    }
    SettingsDivider()
    Row(
        Modifier.sheetDimFade().fillMaxWidth()
            .padding(horizontal = settingsRowPadding, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("作者", color = colors.textPrimary, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        Text(author, color = colors.textSecondary, fontSize = 15.sp)
    }
    SettingsDivider()
    // The website string is both the row's subtitle and the target given to the open action.
    SettingActionRow("官网", website, OpenWebsiteAction(this, ctx, website))
    SettingsDivider()
    SettingActionRow(
        "检查更新",
        "自动检查官网新版本，发现后弹窗提示下载安装",
        CheckUpdateAction(aboutScope, ctx),
    )
}
