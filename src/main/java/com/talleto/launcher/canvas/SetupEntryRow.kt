/*
 * Draws a full-width tappable settings row that starts the one-tap setup through
 * actions.onStartSetup. A weighted text column holds a title and a smaller subtitle, and a
 * trailing arrow icon in the accent color follows it. Colors arrive as a SheetColors parameter
 * instead of being read from a composition local.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.settingsRowPadding

/** 设置页的一键配置入口行。 */
@Composable
internal fun ColumnScope.SetupEntryRow(
    actions: LauncherActions,
    colors: SheetColors,
) {
    // clickable is applied before padding, so the touch area includes the padded region, and the
    // remembered lambda keyed on actions stays the same across recompositions until a different
    // actions instance arrives.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(actions) { { actions.onStartSetup() } })
            .padding(horizontal = settingsRowPadding, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all width left after the 18 dp icon, which pushes the arrow to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "开始一键配置",
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "全自动配置桌面宠物 + 小智AI，约 2~3 分钟",
                color = colors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        // The null content description means the arrow carries no accessibility label.
        Icon(Icons.Filled.KeyboardArrowRight, null, tint = colors.accent, modifier = Modifier.size(18.dp))
    }
}
