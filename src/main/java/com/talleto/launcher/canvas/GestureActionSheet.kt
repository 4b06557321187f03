/*
 * Builds the bottom sheet for choosing what a gesture slot does. GestureActionSheet shows a header
 * with the slot's label and then one of two bodies, switched by the showAppPicker flag. The first
 * is a scrolling group of launcher actions, which is handed the flag along with the apps and
 * callbacks. The second is a search field above a filtered lazy list of apps. A choice goes out as
 * a binding string through onSelect, and describeGestureBinding turns such a string back into
 * readable text.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.action.LauncherOps
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.GestureSlots
import com.talleto.launcher.ui.LightSheetTheme
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.PropertySheetScrim
import com.talleto.launcher.ui.settingsRowPadding

/**
 * Loads the icon of an installed app through [AppListProvider].
 */
suspend fun loadAppIcon(context: Context, app: AppInfo): ImageBitmap? {
    // Only the app's package name is passed to the provider, and its result is returned unchanged.
    return AppListProvider.getIcon(context, app.packageName)
}

/** 手势绑定的可读说明：应用名、启动器操作名，或未绑定。 */
internal fun describeGestureBinding(binding: String?, apps: List<AppInfo>): String = when {
    // Unbound values give the no-action text, and this branch is tested first. The !! on the next
    // branch relies on isBound having returned true for the value.
    !GestureBinding.isBound(binding) -> "无动作"
    // App bindings lose their prefix to leave a package name, which is shown as the matching app's
    // label. If no entry in apps has that package, the raw package name is shown instead.
    binding!!.startsWith(GestureBinding.PREFIX_APP) -> binding.removePrefix(GestureBinding.PREFIX_APP)
        .let { pkg -> apps.firstOrNull { it.packageName == pkg }?.label ?: pkg }
    // Launcher bindings map the id to its LauncherOps title, falling back to the id itself. Any
    // other bound string is shown verbatim.
    binding.startsWith(GestureBinding.PREFIX_LAUNCHER) -> binding.removePrefix(GestureBinding.PREFIX_LAUNCHER)
        .let { op -> LauncherOps.byId(op)?.title ?: op }
    else -> binding
}

/** 手势动作选择面板：启动器动作列表；「打开指定应用」切到可搜索的应用列表。 */
@Composable
internal fun GestureActionSheet(
    slot: String,
    apps: List<AppInfo>,
    current: String?,
    a11yEnabled: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Both states are keyed on slot, so opening the sheet for another slot starts on the action
    // list with an empty query. For the same slot they survive recomposition.
    val showAppPicker = remember(slot) { mutableStateOf(false) }
    val query = remember(slot) { mutableStateOf("") }
    LightSheetTheme {
        val colors = LocalSheetColors.current
        PropertySheetScrim(onDismiss = onDismiss) {
            // The column is anchored to the scrim's bottom with only the top corners rounded.
            // Navigation bar padding keeps its rows above the system navigation.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(colors.pageBg, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .navigationBarsPadding()
                    .pointerInput(Unit) { detectTapGestures(onTap = SettingsSheetTapHandler) }
                    .padding(bottom = 16.dp),
            ) {
                Text(
                    "${GestureSlots.labelOf(slot)}：选择动作",
                    color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 8.dp),
                )
                if (!showAppPicker.value) {
                    // The action list is capped at 520dp and scrolls within that height rather
                    // than growing the sheet.
                    Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                        GestureSettingsGroup(current, onSelect, a11yEnabled, apps, showAppPicker)
                    }
                } else {
                    AiFieldRow("搜索应用", query.value, QueryChangeHandler(query), desc = "按名称或拼音筛选")
                    // The query is trimmed and lowercased, and a blank query keeps every app.
                    // Labels are lowercased before matching, but pinyin is matched as stored. For
                    // example, " WX " becomes "wx" and matches an app whose pinyin contains "wx".
                    val q = query.value.trim().lowercase()
                    val filtered = if (q.isEmpty()) apps
                    else apps.filter { it.label.lowercase().contains(q) || it.pinyin.contains(q) }
                    // The list is capped at 420dp, and only visible rows are composed.
                    // FilteredAppList builds the items from the filtered apps, marking current and
                    // wiring onSelect.
                    LazyColumn(Modifier.heightIn(max = 420.dp), content = FilteredAppList(filtered, current, onSelect))
                }
            }
        }
    }
}

/** 动作列表的一行：选中时末尾显示 ✓。 */
@Composable
internal fun GestureActionRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalSheetColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = settingsRowPadding + 6.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width, so the check mark stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (selected) colors.accent else colors.textPrimary, fontSize = 15.sp)
            Text(subtitle, color = colors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp))
        }
        if (selected) Text("✓", color = colors.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 应用列表的一行：图标 + 名称，选中时末尾显示 ✓。 */
@Composable
internal fun GestureAppRow(app: AppInfo, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalSheetColors.current
    val context = LocalContext.current
    // The icon starts as null and loads in a coroutine keyed on the package name. The load
    // restarts if the row is reused for another app.
    val icon by produceState<ImageBitmap?>(null, app.packageName) { value = loadAppIcon(context, app) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = settingsRowPadding + 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32dp box reserves the icon's space, so the label does not shift when the icon
        // arrives.
        Box(Modifier.size(32.dp)) { icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(32.dp)) } }
        Spacer(Modifier.width(12.dp))
        // A selected app is marked twice: its label turns the accent colour and a trailing check
        // appears.
        Text(app.label, color = if (selected) colors.accent else colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (selected) Text("✓", color = colors.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
