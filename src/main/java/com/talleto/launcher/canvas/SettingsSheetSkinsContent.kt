/*
 * Renders the skins page of the settings sheet as one vertical run of rows. First come the
 * installed skins, each with a thumbnail, name, author and version line, and apply/delete actions,
 * followed by fixed rows for importing a file, exporting the current desktop and opening the
 * online skins page. The class only holds injected data and callbacks, and Content() reads them
 * during composition and forwards taps outward. The active mark compares settings.activeSkinId
 * with each SkinInfo.id, and thumbnails are looked up in skinPreviews by that same id. When
 * guideStep is 3, the last row reports its root bounds so a guide overlay can anchor to it.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.settingsRowPadding

// 设置抽屉「主题」页：本地安装的主题列表（应用 / 删除）→ 从文件导入 → 导出当前桌面为主题
// → 「查看网络主题」入口。
//   skins             已安装主题列表；空时显示空态提示
//   activeSkinId      当前启用主题 id；列表里高亮「使用中」
//   onApplySkinFile   应用某个已安装主题
//   onExportSkin      导出当前桌面为主题
//   page              主抽屉页状态；点「查看网络主题」切到网络主题页
// 所有副作用通过参数注入。
class SettingsSheetSkinsContent(
    private val skins: List<SkinInfo>,
    private val colors: SheetColors,
    private val actions: LauncherActions,
    private val onExportSkin: () -> Unit,
    private val guideStep: Int,
    private val guideRowRect: MutableState<Rect?>,
    private val onGuideTarget: (Int, Rect) -> Unit,
    private val page: MutableState<Int?>,
    private val settings: LauncherSettings,
    private val skinPreviews: Map<String, ImageBitmap>,
    private val onApplySkinFile: (SkinInfo) -> Unit,
) {
    /**
     * As a ColumnScope extension, this can only be called inside a Column's content; it adds no
     * wrapper of its own, so every row and divider below stacks directly in the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The empty branch still ends with one divider, so the import row below is separated from
        // what precedes it exactly as in the non-empty branch.
        if (skins.isEmpty()) {
            Text(
                text = "还没有安装主题；点下方\"查看网络主题\"从官网挑选，或从文件导入 .zmskin",
                color = colors.textHint,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 12.dp),
            )
            SettingsDivider()
        } else {
            // Dividers go only between skin rows because of index > 0, and the divider after the
            // loop closes the list; with 3 skins that gives 2 inner dividers plus 1 trailing.
            skins.forEachIndexed { index, info ->
                if (index > 0) SettingsDivider()
                // Only exact id equality marks a row as active; if activeSkinId matches no
                // installed skin, every row offers "apply".
                val isActive = settings.activeSkinId == info.id
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = settingsRowPadding, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 缩略图：固定 42×66dp，以 palette.bg 填底；有预览图时裁切铺满
                    val thumb = skinPreviews[info.id]
                    // Clipping before the background and border makes both follow the 8dp rounded
                    // shape. Because the image uses Crop and fills the box, the palette colour is
                    // only visible when there is no preview.
                    Box(
                        modifier = Modifier
                            .width(42.dp)
                            .height(66.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(info.palette.bg))
                            .border(1.dp, colors.divider, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A skin with no entry in skinPreviews keeps just the palette-coloured
                        // box.
                        if (thumb != null) {
                            Image(
                                bitmap = thumb,
                                contentDescription = "${info.name} 预览",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column whatever width the thumbnail, spacers and
                    // action labels leave, so long names and meta lines ellipsize instead of
                    // pushing the buttons out of the row.
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = info.name,
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // 副标题 = 「作者 · v版本号」。作者没填就只显示版本号，全空兜底给版本号
                        val author = info.author.takeIf { it.isNotBlank() }
                        // The version element is always in the list, so only the author is
                        // optional: author "Ann" with version 3 gives "Ann · v3", and a blank
                        // author gives "v3".
                        val meta = listOfNotNull(author, "v${info.version}")
                            .joinToString(" · ")
                            .ifEmpty { "v${info.version}" }
                        Text(
                            text = meta,
                            color = colors.textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The active skin shows a plain, non-clickable label, so it cannot be
                    // re-applied from this row.
                    if (isActive) {
                        Text(
                            text = "使用中",
                            color = colors.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    } else {
                        // Clipping before clickable keeps the ripple rounded, and padding applied
                        // after clickable makes the padded area part of the tap target.
                        Text(
                            text = "应用",
                            color = colors.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { onApplySkinFile(info) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    // Delete is offered on every row, including the active skin, and is handed
                    // entirely to actions.onDeleteSkin.
                    Text(
                        text = "删除",
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { actions.onDeleteSkin(info) }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    )
                }
            }
            SettingsDivider()
        }
        // 「从文件导入」入口
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { actions.onImportSkin() }
                .padding(horizontal = settingsRowPadding, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole row is the tap target for actions.onImportSkin; the icon has no content
            // description because the text beside it already labels the row.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "从文件导入主题（.zmskin）",
                color = colors.textPrimary,
                fontSize = 14.sp,
            )
        }
        // This separator keeps the import and export rows apart, matching the divider-between-rows
        // pattern used above.
        SettingsDivider()
        // 「导出当前桌面为主题」入口
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onExportSkin() }
                .padding(horizontal = settingsRowPadding, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The export row passes no arguments to onExportSkin, so what gets packed is decided
            // by whoever supplied the callback.
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent,
            )
            Spacer(Modifier.width(8.dp))
            // Weighting the two-line text column lets the longer description wrap within the
            // remaining width instead of overflowing the row.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = "导出当前桌面为主题（.zmskin）",
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                )
                Text(
                    text = "打包当前布局 + 壁纸 + 配色，可分享或导入其它设备一键还原",
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }
        }
        // Tapping the row below sets page to 7, which the existing comment ties to the online
        // skins page.
        SettingsDivider()
        // 「查看网络主题」入口；引导第 3 步时上报该行位置，作为引导气泡的锚点
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (guideStep == 3) {
                        // onGloballyPositioned runs again whenever the row's position or size
                        // changes, such as on scroll or resize, so the anchor stays current.
                        // Because it sits before the padding modifier, the reported bounds cover
                        // the whole padded row. In any other guide step the modifier is absent,
                        // and nothing here clears guideRowRect.
                        Modifier.onGloballyPositioned { coordinates ->
                            val rect = coordinates.boundsInRoot()
                            // The same rect goes to both the shared state and the callback, tagged
                            // with the same step number 3 that gates this modifier.
                            guideRowRect.value = rect
                            onGuideTarget(3, rect)
                        }
                    } else Modifier
                )
                .clickable { page.value = 7 }
                .padding(horizontal = settingsRowPadding, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent,
            )
            Spacer(Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = "查看网络主题",
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                )
                // The subtitle wraps freely with no maxLines limit, so the row can grow taller on
                // narrow screens.
                Text(
                    text = "浏览无疆桌面官网的全部主题，点击即可下载安装体验",
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }
        }
    }
}
