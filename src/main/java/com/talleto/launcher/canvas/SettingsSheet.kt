/*
 * Draws the launcher's settings panel as a bottom sheet with two levels: a nullable page number
 * picks either the home list of six categories (null) or one subpage (1 to 8), and each subpage is
 * a stack of SettingsGroup sections fed with the settings, the actions callbacks and the sheet
 * colours. One MutableState holds the page. The back handler, the header back arrow, the category
 * rows and two child sections read or write it, and every change is reported up through
 * onPageChanged. A guide flow is wired in: category row 1 reports its bounds at guide step 2, and
 * each change of guideStep scrolls the panel toward a measured anchor. An onboarding dialog floats
 * above the sheet whenever xiaozhiBind is non-null.
 */
package com.talleto.launcher.canvas

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talleto.launcher.action.GestureNavService
import com.talleto.launcher.admin.ScreenOffAdminReceiver
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.pet.listProfiles
import com.talleto.launcher.ui.LightSheetTheme
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup

/**
 * The ids 1 to 6 are the page numbers the when block below switches on, and the home list shows
 * the entries in this order. The Long colour values are ARGB with 0xFF alpha, because the badge
 * passes them to Color(Long). Pages 7 and 8 have no entry here, so their header title comes from
 * the fallback in the header instead.
 */
private val SettingsCategories = listOf(
    SettingsCategory(
        1,
        "\u5916\u89C2\u4E0E\u58C1\u7EB8",
        "\u70B9\u9635\u7F51\u683C\u3001\u56FE\u6807\u5F62\u72B6\u4E0E\u58C1\u7EB8\u6765\u6E90",
        "\u5916",
        0xFF007AFFL
    ),
    SettingsCategory(
        2,
        "\u7F16\u8F91\u4E0E\u5E03\u5C40",
        "\u7F51\u683C\u5438\u9644\u3001\u8F85\u52A9\u7EBF\u4E0E\u7CFB\u7EDF\u72B6\u6001\u680F",
        "\u7F16",
        0xFF34C759L
    ),
    SettingsCategory(
        3,
        "\u624B\u52BF\u4E0E\u5BFC\u822A",
        "\u7A7A\u767D\u624B\u52BF\u3001\u591A\u6307\u624B\u52BF\u4E0E\u5168\u9762\u5C4F\u624B\u52BF",
        "\u624B",
        0xFFFF9500L
    ),
    SettingsCategory(
        4,
        "\u901A\u77E5\u6C14\u6CE1",
        "\u6D88\u606F\u6C14\u6CE1\u3001\u89D2\u6807\u4E0E\u7CFB\u7EDF\u6A2A\u5E45\u6291\u5236",
        "\u901A",
        0xFFFF2D55L
    ),
    SettingsCategory(
        5,
        "\u684C\u9762\u5BA0\u7269",
        "\u684C\u9762\u5C0F\u5BA0\u7269\u5F00\u5173\u3001\u5F62\u8C61\u4E0E\u6D3B\u52A8\u9891\u7387",
        "\u5BA0",
        0xFFAF52FFL
    ),
    SettingsCategory(
        6,
        "\u5173\u4E8E",
        "\u7248\u672C\u3001\u4F5C\u8005\u4E0E\u5B98\u7F51",
        "\u5173",
        0xFF8E8E93L
    )
)

/**
 * Stateless about settings: every value it shows comes in through parameters, and every change
 * goes out through actions or the callbacks. Only the current page, the scroll position and two
 * measured rectangles are kept locally. guideStep -1 is the default and matches neither step the
 * code checks, so no guide target is reported and no guide-driven scroll is aimed.
 */
@Composable
fun SettingsSheet(
    settings: LauncherSettings,
    actions: LauncherActions,
    notificationAuthorized: Boolean,
    a11yEnabled: Boolean,
    apps: List<AppInfo>,
    onOpenGestureEditor: (String) -> Unit,
    onOpenAccessibility: () -> Unit,
    overlayAuthorized: Boolean,
    iconPacks: List<IconPackInfo> = emptyList(),
    onApplyTheme: (String) -> Unit = {},
    builtinWallpaper: ImageBitmap? = null,
    onApplySkin: () -> Unit = {},
    skins: List<SkinInfo> = emptyList(),
    skinPreviews: Map<String, ImageBitmap> = emptyMap(),
    onExportSkin: () -> Unit = {},
    onApplySkinFile: (SkinInfo) -> Unit = {},
    xiaozhiBind: XiaozhiBindUi? = null,
    guideStep: Int = -1,
    onGuideTarget: (Int, Rect) -> Unit = { _, _ -> },
    onPageChanged: (Int?) -> Unit = {},
    isDefaultHome: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Kept as a MutableState object rather than only a delegated var because the object itself is
    // passed to SettingsSheetSkinsContent and PetStoreSection, so they share the same page value
    // as this sheet.
    val pageState = remember { mutableStateOf<Int?>(null) }
    var page by pageState
    // Enabled only while a subpage is open, so Back returns to the home list. On the home list it
    // is disabled and the system Back passes to whoever handles it next.
    BackHandler(enabled = page != null) { page = null }
    // 把"当前在哪一页"告知壳层（为 null 时 BackHandler 不拦截系统 Back）
    LaunchedEffect(page) { onPageChanged(page) }
    LightSheetTheme {
        val sheetColors = LocalSheetColors.current
        // Null for the home list, for pages 7 and 8, and for any page id without an entry in
        // SettingsCategories. The header title then uses its fallback.
        val category = SettingsCategories.firstOrNull { it.id == page }
        val density = LocalDensity.current
        val scrollState = rememberScrollState()
        // Written on every layout pass by onGloballyPositioned. That modifier sits before
        // verticalScroll, so this is the visible viewport in root coordinates, not the full
        // scrolled content.
        val containerRect = remember { mutableStateOf<Rect?>(null) }
        // Never written in this function itself. It is handed to SettingsSheetSkinsContent, which
        // shares it, and the guide scroll below reads it.
        val anchorRect = remember { mutableStateOf<Rect?>(null) }
        // 向导步骤变化时，把向导目标滚动到面板可见区域内
        LaunchedEffect(guideStep) {
            val anchor = anchorRect.value ?: return@LaunchedEffect
            val container = containerRect.value ?: return@LaunchedEffect
            val margin = with(density) { 24.dp.toPx() }
            // Scrolls so the anchor's top lands one margin below the panel top. Example:
            // anchor.top 900px, container.top 400px, density 3 gives a 72px margin, so the scroll
            // is by 428px. A negative result scrolls up, and ScrollState clamps the movement to
            // its 0..maxValue range.
            scrollState.animateScrollBy(anchor.top - container.top - margin)
        }
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(
                    sheetColors.pageBg,
                    RoundedCornerShape(
                        topStart = 28.dp, topEnd = 28.dp,
                        bottomStart = 0.dp, bottomEnd = 0.dp
                    )
                )
                .navigationBarsPadding()
                .imePadding()
                .onGloballyPositioned { containerRect.value = it.boundsInRoot() }
                .verticalScroll(scrollState)
                // 拦截面板上的点击，不让其落到下层
                .pointerInput(Unit) {
                    // An empty onTap still consumes the tap. The modifier sits after
                    // verticalScroll, so it covers the scrolled content.
                    detectTapGestures(onTap = {})
                }
        ) {
            // The handle pill is 36x4dp and only drawn. No drag handling is attached to it here.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 10.dp)
                    .size(36.dp, 4.dp)
                    .background(sheetColors.dragHandle, RoundedCornerShape(2.dp))
            )

            // The home list shows a plain title. Any subpage shows a row with a back arrow and
            // that page's title instead.
            if (page == null) {
                Text(
                    text = "\u8bbe\u7f6e",
                    color = sheetColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp)
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, top = 10.dp, end = 20.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clip comes before clickable so the ripple is rounded. Padding comes after
                    // clickable, so the touch area is the 22dp icon plus 10dp on each side, 42dp
                    // in all. The click has the same effect as the BackHandler.
                    Icon(
                        Icons.Filled.KeyboardArrowLeft,
                        contentDescription = "\u8FD4\u56DE",
                        tint = sheetColors.textPrimary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { page = null }
                            .padding(10.dp)
                            .size(22.dp)
                    )
                    Text(
                        text = category?.title ?: when (page) {
                            7 -> "网络主题"
                            8 -> "宠物商场"
                            else -> "设置"
                        },
                        color = sheetColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // An id not listed here draws only the drag handle and header. The onboarding dialog
            // below it still appears.
            when (page) {
                null -> {
                    // One rounded card holds all six category rows. clip comes before background
                    // so the card colour is cut to the 16dp corners.
                    Column(
                        modifier = Modifier
                            .padding(start = 20.dp, top = 12.dp, end = 20.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(sheetColors.cardBg)
                    ) {
                        // The index check puts a divider only between rows, so six categories get
                        // five dividers.
                        SettingsCategories.forEachIndexed { index, item ->
                            if (index > 0) {
                                SettingsDivider()
                            }
                            // 向导第 2 步时上报"外观与壁纸"分类行的位置
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .let {
                                        // The position reporter is attached only at guide step 2
                                        // and only to category 1. At other steps the modifier
                                        // chain is left unchanged and nothing is reported. Because
                                        // it comes before the padding and the clickable, the
                                        // reported bounds include the 14dp padding. The row's
                                        // clickable then opens the subpage whose number is the
                                        // category id.
                                        if (guideStep == 2 &&
                                            item.id == 1
                                        ) {
                                            // Reports root coordinates, the same space as
                                            // containerRect. It fires again on every relayout of
                                            // the row, so the guide receives fresh bounds after
                                            // scrolling.
                                            it.onGloballyPositioned {
                                                onGuideTarget(
                                                    2,
                                                    it.boundsInRoot()
                                                )
                                            }
                                        } else it
                                    }
                                    .clickable { page = item.id }
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The badge is a 34dp rounded square filled with the category's
                                // ARGB colour, with the category's char drawn in white on top.
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier
                                        .size(34.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(Color(item.color))
                                ) {
                                    Text(text = item.char, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                // weight(1f) lets the title and subtitle take the leftover width,
                                // which pushes the arrow to the row's end.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(text = item.title, color = sheetColors.textPrimary, fontSize = 15.sp)
                                    Text(text = item.subtitle, color = sheetColors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                                }
                                Icon(
                                    Icons.Filled.KeyboardArrowRight,
                                    contentDescription = null,
                                    tint = sheetColors.arrowTint,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }

                    // 已是系统默认桌面时隐藏此组
                    if (!isDefaultHome) {
                        // Shown only while the launcher is not the system default home, as the
                        // flag is passed in. The home list otherwise ends with the category card
                        // and the spacer.
                        SettingsGroup(
                            title = "\u9ED8\u8BA4\u684C\u9762",
                            description = "\u65e0\u7586\u684c\u9762\u8fd8\u4e0d\u662f\u7cfb\u7edf\u9ed8\u8ba4\u684c\u9762\uff1b\u8bbe\u4e3a\u9ed8\u8ba4\u540e\u53ef\u4f7f\u7528 App \u5feb\u6377\u65b9\u5f0f\uff08\u957f\u6309\u5e94\u7528\u76f4\u8fbe\"\u626b\u4e00\u626b\"\u7b49\uff09\u5e76\u5b8c\u6574\u8bfb\u53d6\u5c0f\u7ec4\u4ef6"
                        ) {
                            DefaultHomeSettingsGroup(actions)
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // The appearance page has six groups followed by a free-standing hint. Most
                // content functions receive the same settings and actions, so changes go through
                // the callbacks rather than local state.
                1 -> {
                    SettingsGroup("\u753B\u5E03\u5916\u89C2", "\u63A7\u5236\u684C\u9762\u753B\u5E03\u7684\u80CC\u666F\u4E0E\u663E\u793A\u65B9\u5F0F") {
                        GridAndWallpaperSettingsGroup(settings, actions)
                    }
                    SettingsGroup("\u56FE\u6807\u5F62\u72B6", "\u7edf\u4e00\u8bbe\u7f6e\u6240\u6709 App \u56fe\u6807\u7684\u663e\u793a\u5f62\u72b6\uff1b\u5355\u4e2a\u7ec4\u4ef6\u53ef\u5728\u5176\u5c5e\u6027\u9762\u677f\u7684\"\u56fe\u6807\u5f62\u72b6\"\u91cc\u5355\u72ec\u8986\u76d6") {
                        IconMaskChipRowGroup(settings, actions)
                    }
                    SettingsGroup("\u56FE\u6807\u5305", "\u81ea\u52a8\u53d1\u73b0\u5df2\u5b89\u88c5\u7684\u7b2c\u4e09\u65b9\u56fe\u6807\u5305\uff08ADW/Nova \u7ea6\u5b9a\uff09\uff0c\u9009\u62e9\u540e\u6240\u6709\u5e94\u7528\u56fe\u6807\u7edf\u4e00\u66ff\u6362\u4e3a\u56fe\u6807\u5305\u6837\u5f0f\uff1b\u5207\"\u9ed8\u8ba4\"\u6062\u590d\u539f\u56fe\u6807") {
                        iconPackContent(iconPacks, sheetColors, settings, actions)
                    }
                    SettingsGroup("\u4E3B\u9898\u9009\u62E9", "\u4e3b\u9898\u662f\u72ec\u7acb\u7684 .zmskin \u6587\u4ef6\uff0c\u53ef\u70b9\u4e0b\u65b9\"\u67e5\u770b\u7f51\u7edc\u4e3b\u9898\"\u4ece\u5b98\u7f51\u76f4\u63a5\u4e0b\u8f7d\u5b89\u88c5\uff0c\u6216\u7535\u8111\u5236\u4f5c\u540e\u4ece\u6587\u4ef6\u5bfc\u5165\uff1b\u5bfc\u5165\u540e\u4e00\u952e\u5e94\u7528\u914d\u8272 + \u58c1\u7eb8 + \u56fe\u6807\u5f62\u72b6\u4e0e\u6574\u5957\u5e03\u5c40\uff0c\u540c id \u91cd\u590d\u5bfc\u5165\u8986\u76d6\u66f4\u65b0\uff1b\u4e5f\u53ef\u628a\u5f53\u524d\u684c\u9762\uff08\u5e03\u5c40 + \u58c1\u7eb8 + \u914d\u8272\uff09\u5bfc\u51fa\u4e3a\u4e3b\u9898\u6587\u4ef6\u5206\u4eab") {
                        // A new SettingsSheetSkinsContent is built on each recomposition, and its
                        // Content runs with that object as receiver. It is handed the shared
                        // anchorRect, the guide callbacks and pageState, so the guide scroll
                        // target can be measured here and the page can be read or changed from
                        // here.
                        with(SettingsSheetSkinsContent(skins, sheetColors, actions, onExportSkin, guideStep, anchorRect, onGuideTarget, pageState, settings, skinPreviews, onApplySkinFile)) { Content() }
                    }
                    SettingsGroup("\u4E00\u952E\u6362\u80A4", "\u628A\u5168\u90E8\u7EC4\u4EF6\u4E0E\u5DE5\u5177\u6761\u7684\u7EAF\u8272\u80CC\u666F\u3001\u6587\u5B57\u989C\u8272\u66FF\u6362\u4E3A\u4E3B\u9898\u914D\u8272\uff08\u4FDD\u7559\u900F\u660E\u5EA6\u4E0E\u80CC\u666F\u56FE/\u6E10\u53D8\u7B49\u5176\u4F59\u6837\u5F0F\uff09\uff1B\u6574\u6B21\u6362\u80A4\u4E3A\u4E00\u6761\u64A4\u9500\u8BB0\u5F55") {
                        // Receives the apply callbacks and the built-in wallpaper bitmap. The
                        // wallpaper group below receives the same bitmap, which stays null when
                        // the caller supplies none.
                        SettingsSheetGroupContent(onApplySkin, onApplyTheme, sheetColors, builtinWallpaper)
                    }
                    SettingsGroup("\u58C1\u7EB8", "\u9009\u62E9\u684C\u9762\u58C1\u7EB8\u6765\u6E90\uff1A\u8DDF\u968F\u7CFB\u7EDF\u58C1\u7EB8\u3001\u4F7F\u7528\u5185\u7F6E Ubuntu \u58C1\u7EB8\uff0C\u6216\u4ECE\u76F8\u518C\u81EA\u9009\u4E00\u5F20\u56FE\u7247") {
                        wallpaperContent(settings, sheetColors, builtinWallpaper, actions)
                    }
                    // Sits outside every group. Its 16dp bottom padding is what ends this page,
                    // since page 1 has no trailing Spacer.
                    Text(
                        text = "\u63d0\u793a\uff1a\u53d7 Android 10+ \u7cfb\u7edf\u9650\u5236\uff0c\u7b2c\u4e09\u65b9\u5e94\u7528\u53ef\u80fd\u8bfb\u4e0d\u5230\u771f\u5b9e\u7cfb\u7edf\u58c1\u7eb8\uff1b\"\u8ddf\u968f\u753b\u5e03\"\u6a21\u5f0f\u5efa\u8bae\u4f7f\u7528\u81ea\u9009\u56fe\u7247\u3002",
                        color = sheetColors.textHint,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 16.dp)
                    )
                }
                // The editing page holds two groups and no trailing spacer.
                2 -> {
                    SettingsGroup("\u7F16\u8F91\u8F85\u52A9", "\u4EC5\u7F16\u8F91\u6A21\u5F0F\u4E0B\u751F\u6548\uff0C\u5E2E\u52A9\u66F4\u7CBE\u51C6\u5730\u6446\u653E\u7EC4\u4EF6") {
                        settingsGridRows(settings, actions)
                    }
                    SettingsGroup("\u7CFB\u7EDF\u72B6\u6001\u680F", "\u5728\u684C\u9762\u9690\u85CF\u9876\u90E8\u72B6\u6001\u680F\uff0C\u4ECE\u5C4F\u5E55\u9876\u90E8\u4E0B\u6ED1\u53EF\u4E34\u65F6\u547C\u51FA\u3001\u677E\u624B\u81EA\u52A8\u6536\u56DE\uff08\u4EC5\u672C\u684C\u9762\uff1B\u7CFB\u7EDF\u7EA7\u5168\u5C40\u9690\u85CF\u5728 HyperOS \u4E0A\u88AB\u7CFB\u7EDF\u5FFD\u7565\uff0C\u5DF2\u5C3D\u529B\u5199\u5165\u4F46\u4EE5\u7A97\u53E3\u7EA7\u4E3A\u51C6\uff09") {
                        hideStatusBarRow(settings, actions)
                    }
                }
                // The gesture page reads the context once here and shares it between the
                // device-admin check and the navigation rows.
                3 -> {
                    val context = LocalContext.current
                    // Queried directly from DevicePolicyManager during composition. It is not
                    // Compose state, so granting or revoking admin does not redraw the page by
                    // itself; the value is read again only when this branch recomposes.
                    val adminActive = (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isAdminActive(
                        ComponentName(context, ScreenOffAdminReceiver::class.java)
                    )
                    SettingsGroup("\u7A7A\u767D\u624B\u52BF", "\u65E5\u5E38\u6A21\u5F0F\u4E0B\u4F5C\u7528\u4E8E\u753B\u5E03\u7A7A\u767D\u5904\u7684\u5FEB\u6377\u624B\u52BF") {
                        interactionRows(settings, adminActive, actions, a11yEnabled)
                    }
                    SettingsGroup("\u684C\u9762\u624B\u52BF", "\u4EC5\u5728\u684C\u9762\u5185\u751F\u6548\u7684\u591A\u6307\u624B\u52BF\uff0C\u6BCF\u4E2A\u624B\u52BF\u53EF\u7ED1\u5B9A\u4E00\u4E2A\u52A8\u4F5C\uff1B\u672A\u7ED1\u5B9A\u7684\u624B\u52BF\u4E0D\u5F71\u54CD\u753B\u5E03\u6B63\u5E38\u64CD\u4F5C") {
                        gestureSlotRows(settings, apps, onOpenGestureEditor)
                    }
                    // Read at composition and handed down as a plain Boolean, together with both
                    // permission flags, so the rows can show the service state next to what is
                    // authorised.
                    val running = GestureNavService.isRunning
                    SettingsGroup("\u5168\u5C40\u5168\u9762\u5C4F\u624B\u52BF", "\u4EFB\u4F55\u754C\u9762\uff08\u542B\u672C\u684C\u9762\uff09\u5DE6\u53F3\u5C4F\u5E55\u8FB9\u7F18\u5411\u5185\u6ED1=\u8FD4\u56DE\u3001\u5E95\u90E8\u4E0A\u6ED1=\u56DE\u672C\u684C\u9762\u3001\u4E0A\u6ED1\u6309\u4F4F=\u6700\u8FD1\u4EFB\u52A1\uff1B\u684C\u9762\u4E0E\u5E94\u7528\u5185\u7EDF\u4E00\u751F\u6548\u3002\u9700\u60AC\u6D6E\u7A97 + \u65E0\u969C\u788D\u53CC\u6388\u6743") {
                        gestureNavRows(settings, overlayAuthorized, a11yEnabled, running, actions, onOpenAccessibility, context)
                    }
                    SettingsGroup("\u542F\u52A8\u5668\u64CD\u4F5C", "\u7EC4\u4EF6\u53EF\u7ED1\u5B9A\u7684\u7CFB\u7EDF\u7EA7\u64CD\u4F5C\uff08\u6700\u8FD1\u5E94\u7528/\u7535\u6E90\u83DC\u5355/\u901A\u77E5\u9762\u677F/\u5FEB\u901F\u8BBE\u7F6E/\u622A\u56FE/\u8FD4\u56DE\uff09\u9700\u5F00\u542F\u65E0\u969C\u788D\u670D\u52A1\uff1B\u9501\u5C4F\u9700\u8BBE\u5907\u7BA1\u7406\u5668\uff08\u53CC\u51FB\u9501\u5C4F\u5F00\u542F\u65F6\u5DF2\u6388\u6743\uff09") {
                        accessibilityRow(a11yEnabled, onOpenAccessibility)
                    }
                }
                // The notification page holds two groups. The first uses the notification
                // permission flag, and the second lists the apps parameter for per-app switches.
                4 -> {
                    SettingsGroup("\u901A\u77E5\u6C14\u6CE1", "\u4eff\u65e7\u7248 QQ \u7684\u6765\u6d88\u606f\u63d0\u9192\uff1a\u5728\u7ec4\u4ef6\u4ed3\u5e93\"\u52a8\u6001\"\u9875\u6dfb\u52a0\"\u6d88\u606f\u6c14\u6ce1\"\u7ec4\u4ef6\u653e\u5230\u684c\u9762\u4efb\u610f\u4f4d\u7f6e\uff0c\u6765\u6d88\u606f\u7684\u5e94\u7528\u56fe\u6807\u4f1a\u5728\u951a\u70b9\u5904\u95ea\u70c1\u5e76\u9010\u6761\u5f39\u51fa\u6d88\u606f\u6c14\u6ce1\uff1b\u672a\u653e\u7f6e\u951a\u70b9\u7ec4\u4ef6\u65f6\u9ed8\u8ba4\u5728\u5c4f\u5e55\u53f3\u4e0b\u89d2\u63d0\u9192\u3002\u70b9\u51fb\u6c14\u6ce1\u76f4\u8fbe\u6d88\u606f\uff0c\u6ed1\u52a8\u6c14\u6ce1\u6e05\u9664") {
                        SettingsNotificationGroup(settings, notificationAuthorized, actions)
                    }
                    SettingsGroup("\u5E94\u7528\u6C14\u6CE1\u5F00\u5173", "\u6309\u5E94\u7528\u5173\u95ED\u6D88\u606F\u6C14\u6CE1\uff1A\u5173\u95ED\u540E\u8BE5\u5E94\u7528\u7684\u6765\u6D88\u606F\u4E0D\u518D\u5F39\u684C\u9762\u6C14\u6CE1\uff0C\u7CFB\u7EDF\u901A\u77E5\u680F\u91CC\u7684\u901A\u77E5\u4E5F\u4F1A\u88AB\u4E00\u5E76\u6E05\u9664\uff08\u97F3\u4E50/\u4E0B\u8F7D\u7B49\u5E38\u9A7B\u901A\u77E5\u4E0D\u53D7\u5F71\u54CD\uff09\uff1B\u91CD\u65B0\u5F00\u542F\u540E\u4ECE\u4E0B\u4E00\u6761\u6D88\u606F\u8D77\u6062\u590D") {
                        appBubbleContent(apps, settings, actions)
                    }
                }
                // The pet page stacks four groups: the setup entry, the pet switches, the look
                // picker with store access, and the AI and interest settings.
                5 -> {
                    SettingsGroup(
                        "一键配置小智",
                        "\u63a8\u8350\u4ece\u8fd9\u91cc\u5f00\u59cb\uff1a\u7a0b\u5e8f\u81ea\u52a8\u5f00\u542f\u5ba0\u7269\u4e0e\u8bed\u97f3 \u2192 \u906e\u7f69\u4e0a\u586b\u4e24\u4e2a\u79f0\u547c \u2192 \u5f15\u5bfc\u6ce8\u518c/\u767b\u5f55\u5c0f\u667a\uff08\u514d\u8d39\uff09\u2192 \u81ea\u52a8\u7ed1\u5b9a\u5e76\u9009\u597d\u89d2\u8272\u3001\u6293\u56de\u63a5\u5165\u70b9\uff0c\u9884\u8ba1 2~3 \u5206\u949f\u3002\u4e2d\u9014\u60a8\u53ea\u9700\u8981\u914d\u5408\u6ce8\u518c\u767b\u5f55\u4e00\u6b21",
                    ) {
                        SetupEntryRow(actions, sheetColors)
                    }
                    SettingsGroup(
                        "\u684C\u9762\u5BA0\u7269",
                        "\u4f60\u7684\u5c4f\u5e55\u91cc\u4f4f\u7740\u4e00\u4e2a\u4eba\uff1a\u5979\u5e73\u65f6\u662f\u4e00\u6bb5\u771f\u4eba\u7ea7\u52a8\u753b\u5faa\u73af\uff0c\u8d34\u5e95\u5f53\u58c1\u7eb8\uff08\u5fae\u7b11\u3001\u6447\u6446\u3001\u6253\u76f9\uff0c\u5076\u5c14\u8fd8\u4f1a\u8361\u79cb\u5343\uff09\uff1b\u70b9\u5979\u6709\u53cd\u5e94\uff08\u5f00\u7740 AI \u65f6\u5979\u8bf4\u5b8c\u5c31\u7b49\u4f60\u8bf4\u8bdd\uff0c\u53ef\u4ee5\u76f4\u63a5\u8ddf\u5979\u804a\uff09\uff1b\u6309\u4f4f\u53ef\u4ee5\u62ce\u8d77\u6765\u62d6\u8d70\uff08\u5979\u4f1a\u6323\u624e\u6643\u817f\uff09\uff0c\u53cc\u51fb\u5979\u4f1a\u9a6c\u4e0a\u53d8\u5c0f\u51fa\u6765\u73a9\uff0c\u518d\u53cc\u51fb\u5979\u5c31\u8f6c\u8eab\u8d70\u56de\u53bb\u53d8\u56de\u58c1\u7eb8\u3002\u51fa\u6765\u73a9\u65f6\u5979\u4f1a\u4fa7\u7740\u8eab\u5b50\u5728\u56fe\u6807\u540e\u9762\u905b\u5f2f\uff0c\u8fd8\u4f1a\u63a8\u56fe\u6807\u3001\u628a\u56fe\u6807\u629b\u4e0a\u5929\u3001\u642c\u7740\u56fe\u6807\u8d70\u4e24\u6b65\u3001\u5750\u5230\u56fe\u6807\u4e0a\u6643\u817f\u3001\u9760\u7740\u56fe\u6807\u6253\u76f9\uff08\u73a9\u5b8c\u56fe\u6807\u81ea\u5df1\u5f52\u4f4d\uff09\uff0c\u722c\u5230\u5c4f\u5e55\u4e0a/\u4e0b/\u5de6/\u53f3\u8fb9\u7f18\u505a\u4e0d\u540c\u7684\u9b3c\u8138\uff0c\u7d2f\u4e86\u4f1a\u7761\u89c9\uff0c\u5076\u5c14\u5192\u51fa\u8bf4\u8bdd\u6c14\u6ce1\u3002\u5ba0\u7269\u4e0d\u8fdb\u5e03\u5c40\u6570\u636e\uff0c\u7f16\u8f91\u6a21\u5f0f\u4e0b\u4f1a\u6682\u65f6\u9000\u573a",
                    ) {
                        PetSettingsContent(settings, actions)
                    }
                    SettingsGroup(
                        "形象",
                        "当前形象：小雪（银白长发少女，黑底三段式素材）。切换立即生效无需重启桌面；她的位置和大小会保留。官网下载的宠物包从下方导入，会出现在这里",
                    ) {
                        // This PetStoreSection takes settings, actions, pageState and colours. It
                        // differs from the named-argument form used on page 8, and pageState lets
                        // it work on the same page value as this sheet.
                        PetStoreSection(settings, actions, pageState, sheetColors)
                    }
                    SettingsGroup(
                        "自定义AI / 小智",
                        "两套 AI 只能开一个：打开一个会自动关闭另一个。推荐使用小智，小智是带语音的大模型。自定义AI不一定会用语音说话，但是气泡提示里面的文字对话是有的",
                    ) {
                        PetAiSettingsGroup(settings, actions)
                    }
                    SettingsGroup(
                        "\u5174\u8DA3\u4E0E\u559C\u597D\uFF08\u6240\u6709 AI \u901A\u7528\uFF09",
                        "\u5174\u8DA3\u504F\u597D=\u5979\u7231\u804A\u7684\u8BDD\u9898\uFF0CAI \u5927\u8111\u4F1A\u7ED3\u5408\u5BF9\u5E94\u65B0\u95FB\u5934\u6761\u627E\u8BDD\u804A\uFF0C\u5C0F\u667A\u6A21\u5F0F\u6BCF\u5929\u4E0A\u5348 10 \u70B9\u540E\u56DE\u684C\u9762\u64AD\u4E00\u6761\u65B0\u95FB\uFF08\u5F53\u5929\u53EA\u6B64\u4E00\u6761\uFF09\uFF1B\u52FE\u4E86\u300C\u80A1\u7968\u300D\u5219\u5F00\u5E02\u671F\u95F4\u7EA6\u6BCF\u534A\u5C0F\u65F6\u64AD\u4E00\u6B21\u80A1\u4EF7\uFF08\u4F11\u5E02\u4E0D\u64AD\uFF09\u3002\u4E0D\u60F3\u88AB\u64AD\u62A5\u5C31\u7528\u4E0A\u9762\u7684\u300C\u64AD\u62A5\u65B0\u95FB\u300D\u5F00\u5173\u5173\u6389\u3002\u5C0F\u667A\u6A21\u5F0F\u4E0B\u670D\u52A1\u7AEF\u56DE\u590D\u7684\u4EBA\u8BBE\u7531 xiaozhi.me \u63A7\u5236\u53F0\u51B3\u5B9A\uFF0C\u8FD9\u91CC\u7684\u8BBE\u7F6E\u7528\u5728\u5979\u81EA\u5DF1\u7684\u53F0\u8BCD\u4E0E\u64AD\u62A5\u91CC",
                    ) {
                        InterestsGroup(settings, actions)
                    }
                }
                // The about page reads version and author data from the package manager. A failed
                // lookup leaves a null, which falls back to fixed strings below.
                6 -> {
                    val context = LocalContext.current
                    val packageManager = context.packageManager
                    // remember has no keys, so each lookup runs once per entry into page 6.
                    // runCatching turns a lookup exception into null rather than letting it escape
                    // composition.
                    val packageInfo = remember {
                        runCatching { packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
                    }
                    // GET_META_DATA is needed for metaData to be filled in. Without it the author
                    // and website keys below would always fall back.
                    val applicationInfo = remember {
                        runCatching {
                            packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        }.getOrNull()
                    }
                    // versionName is nullable in PackageInfo, so a missing value and a failed
                    // lookup both show the fallback version.
                    val versionName = packageInfo?.versionName ?: "1.0"
                    // metaData is null when the manifest has no meta-data, and getString returns
                    // null for an absent key. Either case shows the fallback author.
                    val appAuthor = applicationInfo?.metaData?.getString("com.talleto.launcher.APP_AUTHOR") ?: "木子言"
                    // Same fallback chain as the author, applied to the website key.
                    val appWebsite = applicationInfo?.metaData?.getString("com.talleto.launcher.APP_WEBSITE") ?: "https://launcher-site.example"
                    SettingsGroup("\u5E94\u7528\u4FE1\u606F", "\u65E0\u7586\u684C\u9762 Boundless \u00B7 \u81EA\u7531\u753B\u5E03\u684C\u9762\u542F\u52A8\u5668") {
                        appInfoContent(appWebsite, context, sheetColors, versionName, appAuthor)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // 网络主题二级页
                7 -> {
                    // The ids of the installed skins become a set so the page can tell which
                    // themes are already present. Refreshing the list after a download goes
                    // through the actions callback.
                    OnlineThemesPage(
                        installedSids = skins.map { it.id }.toSet(),
                        onApplySkinFile = onApplySkinFile,
                        onSkinListChanged = actions.onSkinListChanged,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // 宠物商场二级页
                8 -> {
                    // The context is needed both for listProfiles and for the install handler
                    // below.
                    val context = LocalContext.current
                    // The profile list lives only while page 8 is composed. Leaving and
                    // re-entering lists the profiles again. An installed pet re-reads the full
                    // list and becomes the pet's skin.
                    val profiles = remember { mutableStateOf(listProfiles(context)) }
                    // installedIds is rebuilt from the profiles state on every recomposition. Once
                    // PetSkinSelected, which holds the same state, replaces the list, the
                    // installed marks update.
                    PetStoreSection(
                        installedIds = profiles.value.map { it.profile.id }.toSet(),
                        onInstalled = PetSkinSelected(context, actions, profiles),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            // 小智绑定流程弹窗
            if (xiaozhiBind != null) {
                // The dialog appears on any page while xiaozhiBind is non-null and opens in its
                // own window, so its spot inside the Column takes no space in the sheet. A dismiss
                // request only calls the cancel action. The dialog closes only when the caller
                // passes null.
                Dialog(
                    onDismissRequest = { actions.onCancelXiaozhiOnboarding() },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    // Receives the current bind state and the same actions object, so the bind
                    // flow reports back through the launcher actions like the rest of the sheet.
                    SheetBoxSurface(xiaozhiBind, actions)
                }
            }
        }
    }
}
