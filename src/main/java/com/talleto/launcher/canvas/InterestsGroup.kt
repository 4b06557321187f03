/*
 * Draws the interests section of a settings column: a hint about how she and you are addressed, a
 * divider, then InterestPicker wired to the saved interests and stock codes. Tag toggles and
 * custom text go through InterestToggle and CustomInterestAdd, which rebuild the comma-joined
 * interest string and hand it to actions.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingsDivider

@Composable
internal fun ColumnScope.InterestsGroup(
    settings: LauncherSettings,
    actions: LauncherActions,
) {
                    Text(
                        "她怎么叫你、你怎么叫她，在开启「接入小智」时弹出的弹窗里设置（想改就把它关掉再打开）。改完点确定会立刻把新称呼教给小智，不用重新绑定。",
                        color = LocalSheetColors.current.textHint, fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                    SettingsDivider()
                    // Stock codes skip both helpers and pass straight to
                    // actions.onSetPetAiStockCodes.
                    InterestPicker(
                        settings.petAiInterests, onToggle = InterestToggle(settings, actions),
                        onCustomChange = CustomInterestAdd(settings, actions),
                        stockCodes = settings.petAiStockCodes, onStockChange = actions.onSetPetAiStockCodes,
                    )
}
