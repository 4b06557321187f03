/*
 * Builds one settings row per app (icon, label and switch) with a divider between rows. A switch
 * is on when the package is absent from settings.bubbleOffApps, and toggling it goes through
 * BubbleAppToggleHandler with the actions and that app.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.settingsRowPadding

/** 设置页「应用气泡开关」：每个应用一行，开关打开 = 该应用来消息弹桌面气泡。 */
@Composable
internal fun ColumnScope.appBubbleContent(apps: List<AppInfo>, settings: LauncherSettings, actions: LauncherActions) {
    val colors = LocalSheetColors.current
    apps.forEachIndexed { index, app ->
        if (index > 0) SettingsDivider()
        val context = LocalContext.current
        // Keyed on the package name. Until the icon loads, or when loading yields null, the row
        // shows an empty 32 dp box so labels stay aligned.
        val icon by produceState<ImageBitmap?>(null, app.packageName) { value = loadBubbleAppIcon(context, app.packageName) }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(32.dp)) { icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(32.dp)) } }
            Spacer(Modifier.width(12.dp))
            Text(app.label, color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // checked comes from the off-set, so an empty bubbleOffApps shows every switch on.
            Switch(checked = app.packageName !in settings.bubbleOffApps, onCheckedChange = BubbleAppToggleHandler(actions, app))
        }
    }
}
