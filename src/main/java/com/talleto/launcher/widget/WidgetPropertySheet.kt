/*
 * Builds the bottom property sheet for one widget as a scrolling column: a drag handle, a header,
 * then a body chosen by a page index held in local state. The main page lists setting categories,
 * trimmed by widget type and by whether the widget sits in the dock, followed by type-specific
 * groups and the visibility and delete groups. Each category or sub-page receives callbacks that
 * set the page index, so navigation stays in this function. Every edit leaves through onUpdate as
 * a copied WidgetData; style edits go through a helper that replaces only the style. The helpers
 * at the end map a widget type to a one-character tag or a fallback display name.
 */
package com.talleto.launcher.widget

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.BrowserListProvider
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.isStatusLike
import com.talleto.launcher.ui.LocalSheetSliderDim
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.sheetDimFade
import com.talleto.launcher.ui.settingsRowPadding

// 属性浮层信息架构（分类 → 分页）：最顶级只放「设置分类」，分类再分页导航。
// 页 0 = 设置分类主页；其余为各分类页（按组件类型裁剪；Dock 子项不显示位置与图层）。
const val PAGE_MAIN = 0
const val PAGE_APPEARANCE = 1 // 外观样式页：圆角/背景/前景图/边框/阴影/不透明度
const val PAGE_TEXT = 2       // 文字与图标页：全部文字相关（应用/文字/按钮/时钟…）
const val PAGE_EVENTS = 3     // 事件动作页：单击/双击/长按绑定
const val PAGE_POSITION = 4   // 位置与图层页：固定到屏幕 + 传送门
const val PAGE_MANAGE = 5     // 组件管理页：形状/内部组件/时钟秒数
/**
 * Two second-level pages are reached from appearance: background pattern and built-in foreground
 * icon. The when block gives each one a back callback that sets the page to PAGE_APPEARANCE. Pages
 * 8 to 12 are reached from the text page and are given callbacks that return to PAGE_TEXT.
 */
const val PAGE_BG_PATTERN = 6 // 二级页（外观样式下）：背景图样
const val PAGE_FG_BUILTIN = 7 // 二级页（外观样式下）：前景内置图标
const val PAGE_TOGGLE_ICON_OFF = 8 // 二级页（文字与图标下）：双态按钮关状态图标选择
const val PAGE_TOGGLE_ICON_ON = 9  // 二级页（文字与图标下）：双态按钮开状态图标选择
const val PAGE_LABEL_BIND = 10     // 二级页（文字与图标下）：标签绑定
const val PAGE_NET_TEXT = 11       // 二级页（文字与图标下）：网速文字
const val PAGE_NOTIFY_APP = 12     // 二级页（文字与图标下）：通知绑定应用

// 背景调色板（null=透明）
val BG_PALETTE: List<Long?> = listOf(
    null,
    0xFFFFFFFFL,
    0xFF10141BL,
    0xFF2A6BD6L,
    0xFF34C759L,
    0xFFFF9500L,
    0xFFFF3B30L,
    0xFFFFCC00L,
    0xFFAF52DEL,
    0xFF00C7BEL,
    0x66FFFFFFL,
    0x33000000L
)

// 圆角滑条上限
const val CORNER_SLIDER_MAX_DP = 96f

/**
 * The sheet keeps no copy of the widget. It holds only which page is shown and the chosen
 * background tab. Both are remembered under widget.id, so opening another widget restarts at the
 * main page with no tab override. The optional shape callbacks go only to ManagePage.
 * onSetPortalTarget goes only to PositionPage.
 */
@Composable
fun WidgetPropertySheet(
    widget: WidgetData,
    apps: List<AppInfo>,
    isDockItem: Boolean,
    onClose: () -> Unit,
    onUpdate: (WidgetData) -> Unit,
    onDelete: () -> Unit,
    onEditEvent: (String) -> Unit,
    launchImagePicker: (onPicked: (String) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    shapeChildren: List<WidgetData> = emptyList(),
    onAddChild: () -> Unit = {},
    onEditChild: (String) -> Unit = {},
    onRemoveChild: (String) -> Unit = {},
    onSetPortalTarget: () -> Unit = {}
) {
    // 当前页/子页导航
    var page by remember(widget.id) { mutableStateOf(PAGE_MAIN) }
    // 外观样式页的背景标签选择：放父作用域，换页不丢失；按组件 id 重置。
    var bgTabOverride by remember(widget.id) { mutableStateOf<String?>(null) }
    // One scroll state is shared by all pages and is not keyed on the widget. The effect below,
    // keyed on page, scrolls it to the top on first composition and on every page change. Without
    // it, a sub-page could open scrolled to the offset the previous page had.
    val scrollState = rememberScrollState()
    // 换页一律滚回顶
    LaunchedEffect(page) { scrollState.scrollTo(0) }
    // 返回键：子页回上一级；主页不拦截
    BackHandler(enabled = page != PAGE_MAIN) { page = pageBackTarget(page) }

    /** 写样式：整件 copy 替换 style */
    fun onStyleChange(style: WidgetStyle) {
        // Copies the whole widget with only the style replaced. The other fields come from the
        // widget in the current composition. The appearance, background pattern and foreground
        // icon pages receive this as a function reference.
        onUpdate(widget.copy(style = style))
    }

    // 各分类可见性（按组件类型裁剪最顶级的「设置分类」呈现）
    val showTextCat = widget.type == WidgetType.APP || widget.type == WidgetType.TEXT ||
        widget.type == WidgetType.BUTTON || widget.type == WidgetType.FOLDER ||
        widget.type == WidgetType.TOGGLE_BUTTON || widget.type == WidgetType.CLOCK ||
        widget.type == WidgetType.DATE || widget.type == WidgetType.BATTERY ||
        widget.type == WidgetType.DRAWER || widget.type == WidgetType.CONTACTS ||
        widget.type.isStatusLike
    // Folders get no event category; every other type shows it.
    val showEventsCat = widget.type != WidgetType.FOLDER
    val showPositionCat = !isDockItem // 底部 Dock 子项不显示位置与图层
    // 管理：仅形状与时钟显示
    val showManageCat = widget.type == WidgetType.SHAPE || widget.type == WidgetType.CLOCK

    // 拖动参数条时浮层背景变淡
    val sliderDim = LocalSheetSliderDim.current
    // While any slider reports itself active through the local, the sheet background fades to
    // alpha 0.06 so the desktop shows through. When the slider is released, it animates back to
    // the normal value over 200 ms.
    val bgAlpha by animateFloatAsState(
        targetValue = if (sliderDim.activeSlider != null) 0.06f else 0.9490196f,
        animationSpec = tween(200),
        label = "sheetBgAlpha"
    )

    // Modifier order matters here. Background comes before navigationBarsPadding, so the fill
    // reaches under the navigation bar. verticalScroll comes before the bottom padding, so the 16
    // dp is part of the scrolled content and not a fixed gap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // 拖动条时更透，常态微透。
            .background(Color(0xFF161A22).copy(alpha = bgAlpha), RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .navigationBarsPadding()
            .verticalScroll(scrollState)
            .padding(bottom = 16.dp)
    ) {
        // 顶部拖动条
        Box(
            modifier = Modifier
                .sheetDimFade()
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp)
                .size(width = 36.dp, height = 4.dp)
                .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(2.dp))
        )

        // 标题（按页切换）
        val normalTitle = when (widget.type) {
            // This when has no else branch, so it must name every WidgetType. Adding a type
            // requires a title here and a case in both helpers at the end. A null label leaves the
            // text ending after the separator dot.
            WidgetType.APP -> "App 图标 · ${widget.label ?: ""}"
            WidgetType.TEXT -> "文本组件"
            WidgetType.IMAGE -> "图片组件"
            WidgetType.BUTTON -> "按钮组件"
            WidgetType.TOGGLE_BUTTON -> "双态按钮"
            WidgetType.SHAPE -> "形状组件"
            // The folder title shows the current child count, for example "文件夹 · 3 项" for three
            // children.
            WidgetType.FOLDER -> "文件夹 · ${widget.children.size} 项"
            WidgetType.CLOCK -> "数字时钟"
            WidgetType.DATE -> "日期组件"
            WidgetType.BATTERY -> "电池组件"
            WidgetType.DRAWER -> "抽屉按钮"
            WidgetType.CONTACTS -> "通讯录按钮"
            WidgetType.CONTACT -> "联系人 · ${widget.label ?: ""}"
            WidgetType.APPWIDGET -> "系统小组件 · ${widget.label ?: ""}"
            WidgetType.WIFI -> "WiFi 信号"
            WidgetType.CELL -> "手机信号"
            WidgetType.BLUETOOTH -> "蓝牙"
            WidgetType.BRIGHTNESS -> "屏幕亮度"
            WidgetType.VOLUME -> "音量"
            WidgetType.TORCH -> "手电筒"
            WidgetType.COMPASS -> "指南针"
            WidgetType.RAM -> "内存"
            WidgetType.STORAGE -> "存储"
            WidgetType.DND -> "勿扰模式"
            WidgetType.AIRPLANE -> "飞行模式"
            WidgetType.ROTATE -> "自动旋转"
            WidgetType.MOBILE_DATA -> "移动数据"
            WidgetType.HOTSPOT -> "热点"
            WidgetType.MESSAGE_ANCHOR -> "消息气泡"
            WidgetType.GLOBAL_SEARCH -> "全局搜索框"
            WidgetType.TASKBAR -> "运行任务栏"
        }
        // Widgets that belong to a shape get a prefix, so the header tells them apart from
        // top-level widgets of the same type.
        val title = if (widget.parentShapeId != null) "形状内 · $normalTitle" else normalTitle

        // 页头：子页显示「‹ 返回」+ 子页名；主页显示组件标题
        Row(
            modifier = Modifier.sheetDimFade().fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back link appears only on sub-pages. It uses the same pageBackTarget as the
            // system back handler, so both go to the same parent page.
            if (page != PAGE_MAIN) {
                Text(
                    text = "‹ 返回",
                    color = Color(0xFF9DC1FF),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { page = pageBackTarget(page) }
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            // On sub-pages the widget title is replaced by the page name, and a long name is
            // ellipsized within the weighted space.
            val pageTitle = if (page == PAGE_MAIN) title else propertyPageTitle(page)
            Text(
                text = pageTitle,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Done calls onClose from any page without changing the page state itself.
            Text(
                text = "完成",
                color = Color(0xFF9DC1FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onClose() }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        // 各页正文
        when (page) {
            // Category rows start with an appearance row that every widget gets. Each conditional
            // row draws its divider first, so no divider appears above the first row, whichever
            // rows are trimmed.
            PAGE_MAIN -> {
                // 设置分类主页：组件设置按类收纳，点按进入对应分类页（依组件类型裁剪）
                SettingsGroup(
                    title = "设置分类",
                    description = "组件设置按类收纳，点按进入对应分类页"
                ) {
                    MenuRow(
                        title = "外观样式",
                        subtitle = "圆角 / 背景 / 前景图 / 边框 / 阴影 / 不透明度",
                        onClick = { page = PAGE_APPEARANCE }
                    )
                    if (showTextCat) {
                        SettingsDivider()
                        MenuRow(
                            title = "文字与图标",
                            subtitle = "内容 / 颜色 / 大小 / 间距 / 字体 / 缩放方式",
                            onClick = { page = PAGE_TEXT }
                        )
                    }
                    if (showEventsCat) {
                        SettingsDivider()
                        MenuRow(
                            title = "事件动作",
                            subtitle = "单击 / 双击 / 长按 绑定动作",
                            onClick = { page = PAGE_EVENTS }
                        )
                    }
                    if (showPositionCat) {
                        SettingsDivider()
                        MenuRow(
                            title = "位置与图层",
                            subtitle = "固定到屏幕 / 传送门",
                            onClick = { page = PAGE_POSITION }
                        )
                    }
                    if (showManageCat) {
                        SettingsDivider()
                        MenuRow(
                            title = "组件管理",
                            subtitle = "形状 / 内部组件 / 时钟秒数",
                            onClick = { page = PAGE_MANAGE }
                        )
                    }
                }

                // 图片内容（仅图片组件）
                if (widget.type == WidgetType.IMAGE) {
                    SettingsGroup(
                        title = "图片内容",
                        description = "填图片地址定时拉取显示；清空地址恢复相册图"
                    ) {
                        ImageContentSectionColumn(widget, onUpdate)
                    }
                }

                // 全局搜索框设置（浏览器列表异步加载）
                if (widget.type == WidgetType.GLOBAL_SEARCH) {
                    // The browser list and its loaded flag live inside this main-page branch.
                    // Moving to a sub-page drops them from composition. Coming back re-creates
                    // them empty and runs the load again.
                    val ctx = LocalContext.current
                    val browsers = remember { mutableStateOf(emptyList<BrowserListProvider.BrowserInfo>()) }
                    val browserLoaded = remember { mutableStateOf(false) }
                    // The flag is set only after the load returns. This lets the section tell
                    // "still loading" apart from a load that found no browsers.
                    LaunchedEffect(Unit) {
                        browsers.value = BrowserListProvider.loadBrowsers(ctx)
                        browserLoaded.value = true
                    }
                    SettingsGroup(
                        title = "全局搜索",
                        description = "点击组件弹出搜索覆盖层：点匹配应用直接启动，回车搜网页，输入网址直达"
                    ) {
                        // The MutableState holders themselves are passed, not their values. The
                        // section therefore picks up the list when the effect writes it.
                        with(GlobalSearchSectionContent(widget, onUpdate, browsers, ctx, browserLoaded)) { Content() }
                    }
                }

                // 运行任务栏设置（依 RunningAppsProvider 授权状态）
                if (widget.type == WidgetType.TASKBAR) {
                    val ctx = LocalContext.current
                    // The grant state is read again each time the main page composes and is handed
                    // to the section as a plain Boolean.
                    val runGranted = RunningAppsProvider.state.granted
                    SettingsGroup(
                        title = "运行任务栏",
                        description = "运行中的应用图标自动排进组件框内，点击图标直接切换到该应用；应用退出（返回键关闭/最近任务划掉）后图标自动消失"
                    ) {
                        TaskbarSectionContent(runGranted, widget, onUpdate, ctx)
                    }
                }

                // 显示（隐藏开关）
                SettingsGroup(
                    title = "显示",
                    description = if (widget.parentShapeId != null)
                        "隐藏后桌面不再显示该组件；编辑模式仍可见，可在此恢复。默认隐藏的图标可随开关状态自动显示，配合对齐菜单「自动靠X对齐」整排自动补位"
                    else
                        "隐藏后桌面不再显示该组件；编辑模式仍可见，可在此恢复"
                ) {
                    VisibilitySectionContent(widget, onUpdate)
                }

                // 删除（按组件类型分文案）
                SettingsGroup(
                    title = "删除",
                    description = "删除后进入回收站（保留 7 天），期间可恢复"
                ) {
                    // The whole row is the tap target and calls onDelete directly; this sheet asks
                    // for no confirmation.
                    Box(
                        modifier = Modifier
                            .sheetDimFade()
                            .fillMaxWidth()
                            .clickable { onDelete() }
                            .padding(horizontal = settingsRowPadding, vertical = 13.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = when {
                                // The branches are checked in order, so type wins over membership.
                                // A shape nested in another shape shows the shape text, and a
                                // folder shows the folder text, even when parentShapeId is set.
                                widget.type == WidgetType.FOLDER -> "删除文件夹（含内部全部组件）"
                                widget.type == WidgetType.SHAPE -> "删除形状（含内部全部组件）"
                                widget.parentShapeId != null -> "从形状中移除并删除"
                                else -> "删除组件"
                            },
                            color = Color(0xFFFF6B6B),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // Arguments are positional: style, is-app, the status-bar-shape flag, is-shape, the
            // style writer, the image picker, a page setter, then the tab override and its setter.
            // The tab lives here so it survives a trip into the pattern or icon sub-page and back.
            PAGE_APPEARANCE -> AppearancePage(
                widget.style,
                widget.type == WidgetType.APP,
                widget.isStatusBarShape,
                widget.type == WidgetType.SHAPE,
                ::onStyleChange,
                launchImagePicker,
                { page = it },
                bgTabOverride,
                { bgTabOverride = it }
            )

            // The text page gets a general page setter so it can open its own sub-pages (toggle
            // icons, label binding, net text, notify app).
            PAGE_TEXT -> TextPage(widget, onUpdate, { page = it })

            PAGE_EVENTS -> EventsPage(widget, apps, onEditEvent)

            PAGE_POSITION -> PositionPage(widget, isDockItem, onUpdate, onSetPortalTarget)

            PAGE_MANAGE -> ManagePage(widget, shapeChildren, onUpdate, onAddChild, onEditChild, onRemoveChild)

            // Both appearance sub-pages write style through the same helper and return straight to
            // the appearance page.
            PAGE_BG_PATTERN -> BgPatternPage(widget.style, ::onStyleChange, { page = PAGE_APPEARANCE })

            PAGE_FG_BUILTIN -> FgBuiltinPage(widget.style, ::onStyleChange, { page = PAGE_APPEARANCE })

            // One picker serves both toggle states. The Boolean selects the on state when true and
            // the off state when false.
            PAGE_TOGGLE_ICON_OFF -> ToggleIconPickPage(widget, false, onUpdate, { page = PAGE_TEXT })

            PAGE_TOGGLE_ICON_ON -> ToggleIconPickPage(widget, true, onUpdate, { page = PAGE_TEXT })

            // These text sub-pages take the full widget and onUpdate, not just the style. Any page
            // value with no branch falls to else, which puts the sheet back on the main page.
            PAGE_LABEL_BIND -> LabelBindPage(widget, onUpdate, { page = PAGE_TEXT })
            PAGE_NET_TEXT -> NetTextPage(widget, onUpdate, { page = PAGE_TEXT })
            PAGE_NOTIFY_APP -> NotifyAppPage(widget, onUpdate, { page = PAGE_TEXT })
            else -> { page = PAGE_MAIN }
        }
    }
}

/** 组件类型对应的单字简称 */
fun shapeChildTypeChar(type: WidgetType): String = when (type) {
    // Exhaustive like the title when. Each type maps to a single character, for example CLOCK
    // gives "钟" and TASKBAR gives "任".
    WidgetType.APP -> "应"
    WidgetType.TEXT -> "文"
    WidgetType.IMAGE -> "图"
    WidgetType.BUTTON -> "钮"
    WidgetType.TOGGLE_BUTTON -> "态"
    WidgetType.SHAPE -> "形"
    WidgetType.FOLDER -> "夹"
    WidgetType.CLOCK -> "钟"
    WidgetType.DATE -> "日"
    WidgetType.BATTERY -> "电"
    WidgetType.DRAWER -> "抽"
    WidgetType.CONTACTS -> "讯"
    WidgetType.CONTACT -> "联"
    WidgetType.APPWIDGET -> "件"
    WidgetType.WIFI -> "网"
    WidgetType.CELL -> "信"
    WidgetType.BLUETOOTH -> "蓝"
    WidgetType.BRIGHTNESS -> "亮"
    WidgetType.VOLUME -> "音"
    WidgetType.TORCH -> "筒"
    WidgetType.COMPASS -> "指"
    WidgetType.RAM -> "存"
    WidgetType.STORAGE -> "储"
    WidgetType.DND -> "免"
    WidgetType.AIRPLANE -> "飞"
    WidgetType.ROTATE -> "转"
    WidgetType.MOBILE_DATA -> "数"
    WidgetType.HOTSPOT -> "热"
    WidgetType.MESSAGE_ANCHOR -> "消"
    WidgetType.GLOBAL_SEARCH -> "搜"
    WidgetType.TASKBAR -> "任"
}

/**
 * Only forwards to isStatusLike, the same test showTextCat uses.
 */
fun isStatusWidget(type: WidgetType): Boolean = type.isStatusLike

fun shapeChildName(child: WidgetData): String {
    // A label is used only if it is non-blank. A null label or one of only spaces falls to the
    // type name, so an unlabelled TEXT child reads "文本" and one labelled "Notes" reads "Notes".
    return child.label?.takeIf { it.isNotBlank() } ?: when (child.type) {
        WidgetType.APP -> "App 图标"
        WidgetType.TEXT -> "文本"
        WidgetType.IMAGE -> "图片"
        WidgetType.BUTTON -> "按钮"
        WidgetType.TOGGLE_BUTTON -> "双态按钮"
        WidgetType.SHAPE -> "形状"
        WidgetType.FOLDER -> "文件夹"
        WidgetType.CLOCK -> "时钟"
        WidgetType.DATE -> "日期"
        WidgetType.BATTERY -> "电池"
        WidgetType.DRAWER -> "抽屉"
        WidgetType.CONTACTS -> "通讯录"
        WidgetType.CONTACT -> "联系人"
        WidgetType.APPWIDGET -> "小组件"
        WidgetType.WIFI -> "WiFi"
        WidgetType.CELL -> "手机信号"
        WidgetType.BLUETOOTH -> "蓝牙"
        WidgetType.BRIGHTNESS -> "屏幕亮度"
        WidgetType.VOLUME -> "音量"
        WidgetType.TORCH -> "手电筒"
        WidgetType.COMPASS -> "指南针"
        WidgetType.RAM -> "内存"
        WidgetType.STORAGE -> "存储"
        WidgetType.DND -> "勿扰"
        WidgetType.AIRPLANE -> "飞行模式"
        WidgetType.ROTATE -> "自动旋转"
        WidgetType.MOBILE_DATA -> "移动数据"
        WidgetType.HOTSPOT -> "热点"
        WidgetType.MESSAGE_ANCHOR -> "消息气泡"
        WidgetType.GLOBAL_SEARCH -> "全局搜索框"
        WidgetType.TASKBAR -> "运行任务栏"
    }
}
