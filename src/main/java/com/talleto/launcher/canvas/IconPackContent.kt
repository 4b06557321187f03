/*
 * Renders the icon-pack picker inside a settings column. It shows a hint when no packs are found;
 * otherwise it shows a row with a default chip plus up to three pack chips, and a second row for
 * further packs. A chip is selected when settings.iconPack equals that pack's packageName, and a
 * blank value selects the default chip. Each click goes to an action object built around the
 * shared LauncherActions.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.SourceChip
import com.talleto.launcher.ui.settingsRowPadding

@Composable
internal fun ColumnScope.iconPackContent(
    iconPacks: List<IconPackInfo>,
    colors: SheetColors,
    settings: LauncherSettings,
    actions: LauncherActions,
) {
        // An empty list shows only the caption-sized install hint and no chips.
        if (iconPacks.isEmpty()) {
          Text(
              text = "未发现图标包；可从应用商店安装任意图标包应用（如 \"Cairo 图标包\"等），安装后重新打开设置。",
              color = colors.textHint,
              fontSize = 12.sp,
              lineHeight = 16.sp,
              modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 6.dp)
            )
        } else {
          Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
              // The default chip's click action is remembered per actions instance, so
              // recomposition reuses the same object.
              SourceChip(
                  label = "默认",
                  selected = settings.iconPack.isBlank(),
                  modifier = Modifier.weight(1f),
                  onClick = remember(actions) { ClearIconPackAction(actions) }
                )
                
              // Weight 1f on every chip splits the row evenly, with an 8 dp gap before each pack.
              // With two packs, the row holds three equal chips.
              iconPacks.take(3).forEach { info ->
                Spacer(Modifier.width(8.dp))
                SourceChip(
                    label = info.label,
                    selected = settings.iconPack == info.packageName,
                    modifier = Modifier.weight(1f),
                    onClick = SetIconPackAction(actions, info)
                  )
              }
            }
            // Icon packs beyond the first three go into a second row of four slots.
            if (iconPacks.size > 3) {
              Spacer(Modifier.height(8.dp))
              Row(verticalAlignment = Alignment.CenterVertically) {
                // Packs past the seventh never appear. With nine packs, this row shows indices 3
                // to 6 and leaves out indices 7 and 8.
                iconPacks.drop(3).take(4).forEach { info ->
                  SourceChip(
                      label = info.label,
                      selected = settings.iconPack == info.packageName,
                      modifier = Modifier.weight(1f),
                      onClick = SetIconPackListAction(actions, info)
                    )
                  Spacer(Modifier.width(8.dp))
                  }
                // Fill the empty slots so the chips keep their width.
                repeat(4 - iconPacks.drop(3).take(4).size) { Spacer(Modifier.weight(1f)) }
              }
            }
          }
        }
}
