package com.talleto.launcher.canvas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.pet.ProfileInfo
import com.talleto.launcher.pet.listProfiles
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.settingsRowPadding

/**
 * 本地宠物档案行 + 进入宠物商场的入口。
 */
@Composable
internal fun ColumnScope.PetStoreSection(
    settings: LauncherSettings,
    actions: LauncherActions,
    page: MutableState<Int>,
    colors: SheetColors,
) {
    val ctx = LocalContext.current
    // 本地档案列表；刷新回调会重新读取。
    val profiles = remember { mutableStateOf(listProfiles(ctx)) }
    // Reads profiles.value here, so assigning a new list from the refresh lambda recomposes this
    // section with it. The remembered initial read is reused across recompositions until then.
    PetProfileSection(profiles.value, settings.petSkin, actions.onSetPetSkin, { profiles.value = listProfiles(ctx) })

    SettingsDivider()

    // 进入宠物商场：切换到设置页 8。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { page.value = 8 }
            .padding(horizontal = settingsRowPadding, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description; the text column beside the icon labels the row.
        Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = colors.accent)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column the width left after the 18dp icon and 8dp spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("进入宠物商场", fontSize = 14.sp, color = colors.textPrimary)
            // The subtitle may wrap; lineHeight 15.sp keeps wrapped lines compact under 11.sp
            // text.
            Text("浏览无疆桌面官网的全部宠物，一键下载安装并启用", fontSize = 11.sp, color = colors.textSecondary, lineHeight = 15.sp)
        }
    }
}
