/*
 * Renders a settings section that lists pet profiles as chips and lets the user select one, import
 * a zip pet pack, or delete an imported pack. The host owns the profile list, the current skin and
 * the callbacks. Local state holds an in-progress import flag, a status message and the profile
 * awaiting delete confirmation. An import goes from the document picker to the importer on the IO
 * dispatcher, then to the message and onRefresh. A long press sets the pending profile, which
 * opens the confirm dialog; confirming deletes the pack, may switch the skin, then refreshes.
 */
package com.talleto.launcher.canvas

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.talleto.launcher.pet.PetImportResult
import com.talleto.launcher.pet.PetPackImporter
import com.talleto.launcher.pet.ProfileInfo
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.SourceChip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页「情侣宠物」区：当前可用形象列表 + 从 zip 导入宠物包。
 * 纯展示/交互，状态与回调由宿主持有，这里只收参数。
 */
@Composable
fun PetProfileSection(
    profiles: List<ProfileInfo>,
    currentSkin: String,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalSheetColors.current
    // Blocks a second picker launch while an import is running; it is reset only after the
    // importer returns.
    var importing by remember { mutableStateOf(false) }
    // Null hides the status line. It is cleared when a new import starts, so old text does not
    // stay on screen during that import.
    var message by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete dialog for that profile. Dismissing, cancelling or
    // finishing a delete clears it.
    var confirmDelete by remember { mutableStateOf<ProfileInfo?>(null) }

    // The uri is null when the user backs out of the picker, and then no state changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        importing = true
        message = null
        scope.launch {
            // Only the importer call runs on the IO dispatcher. The rest of the coroutine resumes
            // on the scope's context, so the state writes and onRefresh run after the import
            // finishes.
            val result = withContext(Dispatchers.IO) { PetPackImporter.importFromUri(context, uri) }
            importing = false
            // For example, Success with name "X" and packs 3 shows "已导入「X」（3 个动作包）".
            message = when (result) {
                is PetImportResult.Success -> "已导入「${result.name}」（${result.packs} 个动作包）"
                is PetImportResult.Error -> "导入失败：${result.reason}"
            }
            // Runs after both success and failure, so the host reloads the list either way.
            onRefresh()
        }
    }

    if (profiles.isEmpty()) {
        Text(
            "未找到任何宠物形象包（assets/pet_frames/<形象ID>/manifest.json）",
            modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 8.dp),
            color = colors.textHint,
            fontSize = 12.sp,
        )
    } else {
        // 形象列表：当前选中的高亮；损坏的形象不可选，但仍展示；导入的形象带 ⬇ 标记。
        ChipRow {
            // Selection compares currentSkin with the id, so a damaged profile can still look
            // selected, although tapping it does nothing. For example, an imported damaged profile
            // named "A" is labelled "A（损坏） ⬇".
            profiles.forEach { info ->
                SourceChip(
                    label = (if (info.available) info.profile.name else "${info.profile.name}（损坏）") +
                        (if (info.imported) " ⬇" else ""),
                    selected = currentSkin == info.profile.id,
                    onClick = { if (info.available) onSelect(info.profile.id) },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    // 只有导入的宠物包可长按删除；内置形象不传，避免误删。
                    onLongClick = if (info.imported) ({ confirmDelete = info }) else null,
                )
            }
        }
        // Shown only when at least one profile is imported, because only those chips take a long
        // press.
        if (profiles.any { it.imported }) {
            Text(
                "带 ⬇ 的是导入的宠物包：长按可以删除",
                modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 2.dp),
                color = colors.textHint,
                fontSize = 11.sp,
            )
        }
    }
    // Holds the result of the last import or delete until another one replaces it.
    if (message != null) {
        Text(
            message!!,
            modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 2.dp),
            color = colors.textHint,
            fontSize = 12.sp,
        )
    }

    SettingsDivider()
    // While an import runs, the label changes and taps are ignored. Otherwise the picker opens
    // filtered to the three listed MIME types.
    SourceChip(
        label = if (importing) "导入中…" else "从 zip 导入宠物包",
        selected = false,
        onClick = {
            if (!importing) picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"))
        },
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        "官网下载的宠物包（zip）从这里装入，导入后出现在上方形象列表，无需升级 App",
        modifier = Modifier.padding(horizontal = settingsRowPadding, vertical = 4.dp),
        color = colors.textHint,
        fontSize = 11.sp,
    )

    // 删除二次确认：导入的宠物包删了就没了（得重新 zip 导入一遍）。
    val toDelete = confirmDelete
    // The dialog lambdas capture the local toDelete, so they still hold the profile after
    // confirmDelete is set back to null.
    if (toDelete != null) {
        // A back press or an outside tap has the same effect as cancel.
        Dialog(onDismissRequest = { confirmDelete = null }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                shadowElevation = 12.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp)) {
                    Text(
                        "删除宠物「${toDelete.profile.name}」",
                        color = colors.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "只删除这个导入的宠物包，不影响内置形象，之后可随时重新导入。",
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    Row {
                        SourceChip("取消", selected = true, onClick = { confirmDelete = null },
                            modifier = Modifier.weight(1f))
                        Spacer(Modifier.size(10.dp))
                        // The replacement skin is the first available profile other than the
                        // deleted one in the list from this composition. If there is none,
                        // onSelect is not called and currentSkin is left pointing at the deleted
                        // id. The message, the dialog close and the refresh happen whether or not
                        // the delete succeeded.
                        SourceChip("删除", selected = false, onClick = {
                            val removed = PetPackImporter.deleteImported(context, toDelete.profile.id)
                            if (removed && currentSkin == toDelete.profile.id) {
                                // 删的是正在用的，切到还能用的第一个。
                                profiles.firstOrNull { it.available && it.profile.id != toDelete.profile.id }
                                    ?.let { onSelect(it.profile.id) }
                            }
                            message = if (removed) "已删除「${toDelete.profile.name}」" else "删除失败"
                            confirmDelete = null
                            onRefresh()
                        }, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
