/*
 * Shows an online pet store and installs pets from it, plus a settings entry that lists local pet
 * profiles and opens the store page. The public PetStoreSection fetches the pet list from
 * OnlinePetRepository and shows it as two-column cards. A card's button starts a coroutine that
 * downloads the zip on the IO dispatcher, imports it with PetPackImporter, deletes the file and
 * reports the result through a Toast and onInstalled. The coroutine and every card share one
 * snapshot map keyed by pet name: an absent key means idle, 0 to 100 means downloading, and -1
 * means importing. The ColumnScope overload shows local profiles and switches the settings page to
 * 8.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.OnlinePetRepository
import com.talleto.launcher.pet.PetImportResult
import com.talleto.launcher.pet.PetPackImporter
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingActionRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.settingsRowPadding

import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.pet.ProfileInfo
import com.talleto.launcher.pet.listProfiles
import com.talleto.launcher.ui.SheetColors

/** 在线宠物商场板块：拉取官网宠物清单两列展示，点一下下载 zip 自动走导入流程 */
@Composable
fun PetStoreSection(
    installedIds: Set<String>,
    onInstalled: (id: String, name: String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalSheetColors.current
    // Starts as Loading so the first frame shows the fetching hint before the effect below
    // replaces it with Ready or Error.
    var state by remember { mutableStateOf<PetStoreState>(PetStoreState.Loading) }
    // Keyed by pet.name, not sid, so two pets with the same name share one progress slot and one
    // download lock.
    val progressOf = remember { mutableStateMapOf<String, Int>() } // 正在下载的：名字 -> 0~100，-1 表示导入中
    // Bumping this counter is the only way to restart the fetch effect; the retry row increments
    // it.
    var reloadKey by remember { mutableStateOf(0) }

    // Re-runs the whole fetch each time reloadKey changes. Loading is set first so a retry after
    // an error shows the hint again.
    androidx.compose.runtime.LaunchedEffect(reloadKey) {
        state = PetStoreState.Loading
        // Any failure from fetchPets becomes an Error state carrying its message, or the fixed
        // fallback text when the message is null.
        state = try {
            PetStoreState.Ready(OnlinePetRepository.fetchPets())
        } catch (t: Throwable) {
            PetStoreState.Error(t.message ?: "网络异常")
        }
    }

    SettingsGroup(
        title = "宠物商场",
        description = "官网上的宠物一键装进桌面：点「下载安装」自动下载、导入并启用，装完她就出现在桌面上；" +
            "同一个宠物出了新包再点一次就是覆盖更新（已装的在上方形象列表，长按可删除）"
    ) {
        // The branch is chosen on a local copy so the smart cast to Error or Ready holds inside
        // each branch.
        when (val s = state) {
            is PetStoreState.Loading -> {
                Text(
                    text = "正在获取官网宠物清单…",
                    modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 20.dp),
                    color = colors.textHint,
                    fontSize = 13.sp
                )
            }
            is PetStoreState.Error -> {
                Text(
                    text = "获取失败：${s.message}\n请检查网络后重试。",
                    modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 12.dp),
                    color = colors.textHint,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                SettingsDivider()
                SettingActionRow("重试", "重新拉取官网宠物清单") { reloadKey++ }
            }
            is PetStoreState.Ready -> {
                // An empty list shows only this notice, because chunked(2) on an empty list yields
                // no rows.
                if (s.pets.isEmpty()) {
                    Text(
                        text = "官网上还没有发布宠物包，稍后再来看看",
                        modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 20.dp),
                        color = colors.textHint,
                        fontSize = 13.sp
                    )
                }
                // 两列卡片
                s.pets.chunked(2).forEachIndexed { rowIdx, row ->
                    if (rowIdx > 0) Spacer(Modifier.height(12.dp))
                    // Rows come from chunked(2): five pets give rows of 2, 2 and 1, and a 12.dp
                    // spacer goes before every row except the first.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { pet ->
                            PetStoreCard(
                                pet = pet,
                                installed = pet.sid in installedIds,
                                progress = progressOf[pet.name],
                                onInstall = {
                                    if (pet.name !in progressOf) {
                                        // Putting the key in the map before launching switches the
                                        // card to its progress state and disables its button at
                                        // once. The `!in` check above also stops a second tap from
                                        // starting another download.
                                        progressOf[pet.name] = 0
                                        scope.launch {
                                            // The download and import run off the main thread. The
                                            // try expression's value is the whole result, either
                                            // the importer's own result or an Error built from a
                                            // thrown exception.
                                            val result = withContext(Dispatchers.IO) {
                                                try {
                                                    // The progress callback writes each reported
                                                    // percentage into the shared map, so the card label
                                                    // follows the download.
                                                    val zip = OnlinePetRepository.downloadPetZip(
                                                        context, pet
                                                    ) { pct -> progressOf[pet.name] = pct }
                                                    // -1 marks that the download finished and the import
                                                    // started; the card shows "导入中…" for it.
                                                    progressOf[pet.name] = -1 // 下载完，进入导入阶段
                                                    // The nested try with finally deletes the downloaded
                                                    // zip whether the import returns or throws.
                                                    try {
                                                        FileInputStream(zip).use { input ->
                                                            PetPackImporter.importFromStream(
                                                                context,
                                                                input
                                                            )
                                                        }
                                                    } finally {
                                                        zip.delete()
                                                    }
                                                } catch (e: Exception) {
                                                    // Exceptions from both the download and the import
                                                    // end up here as a single Error result for the
                                                    // Toast.
                                                    PetImportResult.Error(e.message ?: "网络异常")
                                                }
                                            }
                                            // Runs after withContext returns, on both success and
                                            // error. Removing the key sets the card back to idle
                                            // and lets it be installed again.
                                            progressOf.remove(pet.name)
                                            // Success reports the new id and name to the caller
                                            // and confirms with a Toast. Error shows its reason,
                                            // and any other result kind shows nothing.
                                            when (result) {
                                                is PetImportResult.Success -> {
                                                    onInstalled(result.id, result.name)
                                                    Toast.makeText(
                                                        context,
                                                        "宠物「${result.name}」已安装并启用",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                                is PetImportResult.Error -> {
                                                    Toast.makeText(
                                                        context,
                                                        "宠物安装失败：${result.reason}",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                                else -> {}
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // A single-card row (odd pet count) gets a weighted spacer so the last
                        // card stays at half width instead of filling the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** 单个商场宠物卡片：图鉴预览 + 名字 + 简介 + 下载按钮 */
@Composable
private fun PetStoreCard(
    pet: OnlinePetRepository.OnlinePet,
    installed: Boolean,
    progress: Int?,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card's image area, text lines and install button are all built from one OnlinePet.
    val colors = LocalSheetColors.current
    val context = LocalContext.current
    // The preview holder is remembered per pet.name, so a card reused for another pet starts again
    // from the placeholder.
    val preview = remember(pet.name) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // Loads the preview once for each name. A null bitmap from loadPreview leaves the paw
    // placeholder in place.
    androidx.compose.runtime.LaunchedEffect(pet.name) {
        preview.value = OnlinePetRepository.loadPreview(context, pet)?.asImageBitmap()
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.cardBg)
            .border(1.dp, colors.divider, RoundedCornerShape(14.dp))
            .padding(10.dp)
    ) {
        // 预览图框（9:16）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9f / 16f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF262B34)),
            contentAlignment = Alignment.TopStart
        ) {
            // The bitmap is read from state, so this box recomposes when the preview arrives.
            val bmp = preview.value
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = "${pet.name} 预览图",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = "🐾",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 34.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The name takes the remaining width and is cut with an ellipsis, so the "已安装" tag keeps
        // its room on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = pet.name,
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            if (installed) {
                Spacer(Modifier.width(6.dp))
                Text(text = "已安装", color = colors.accent, fontSize = 11.sp)
            }
        }
        // A blank description is left out, not drawn as an empty line, and longer text is cut
        // after two lines.
        if (pet.desc.isNotBlank()) {
            Text(
                text = pet.desc,
                color = colors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
        // The stats line appears only when packs is above zero, with frames added only when
        // positive. For example, packs 3 and frames 0 give "3 个动作包", while packs 3 and frames 48
        // give "3 个动作包 · 48 帧".
        if (pet.packs > 0) {
            Text(
                text = "${pet.packs} 个动作包" +
                    if (pet.frames > 0) " · ${pet.frames} 帧" else "",
                color = colors.textHint,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        // While any progress value exists, the button is disabled and uses the page background, so
        // it cannot start a second run.
        Spacer(Modifier.height(10.dp))
        // 按钮：下载中显示进度；装完显示「重新安装」（再拉一次就是覆盖更新）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (progress != null) colors.pageBg else colors.accent)
                .clickable(enabled = progress == null) { onInstall() }
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = when {
                    // Idle cards read "重新安装" when installed and "下载安装" otherwise. Any progress
                    // other than -1 shows as a percentage, so 42 gives "下载中 42%".
                    progress == null -> if (installed) "重新安装" else "下载安装"
                    progress == -1 -> "导入中…"
                    else -> "下载中 $progress%"
                },
                color = if (progress != null) colors.textSecondary else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 本地宠物档案行 + 进入宠物商场的入口。
 */
@Composable
internal fun ColumnScope.PetStoreSection(
    settings: LauncherSettings,
    actions: LauncherActions,
    page: MutableState<Int?>,
    colors: SheetColors,
) {
    // The profile list is read once, on first composition, by the remember below. After that it
    // changes only through the state holder handed to ProfileListLoader.
    val ctx = LocalContext.current
    // 本地档案列表；刷新回调会重新读取。
    val profiles = remember { mutableStateOf(listProfiles(ctx)) }
    // The same MutableState is both displayed and given to ProfileListLoader with the context,
    // along with the current skin and its setter from settings and actions.
    PetProfileSection(profiles.value, settings.petSkin, actions.onSetPetSkin, ProfileListLoader(ctx, profiles))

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
        // The arrow is decorative and has no content description. The weighted column beside it
        // takes the rest of the row, so the long subtitle wraps rather than pushing the row wider.
        Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = colors.accent)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("进入宠物商场", fontSize = 14.sp, color = colors.textPrimary)
            Text("浏览无疆桌面官网的全部宠物，一键下载安装并启用", fontSize = 11.sp, color = colors.textSecondary, lineHeight = 15.sp)
        }
    }
}
