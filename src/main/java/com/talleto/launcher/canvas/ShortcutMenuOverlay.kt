/*
 * Shows the long-press menu for one canvas item: a dimming scrim, a scaled copy of the item at its
 * on-screen spot, and a menu card placed below or above it. Two Animatables drive everything: pop
 * (item and card scale and fade) and freeze (scrim radius). The item's screen position comes from
 * screenRect when given, otherwise from the shared viewport through worldToScreen. App items also
 * load launcher shortcuts through rememberAppShortcuts. The app actions (details, uninstall) fall
 * back to each other when an intent cannot start.
 */
package com.talleto.launcher.canvas

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppShortcutProvider
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.dock.DockItemContent
import com.talleto.launcher.widget.WidgetView
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 长按组件弹出的快捷菜单：
 * 被长按的组件浮在遮罩之上，下方浅色卡片里依次是标题、
 * 应用快捷方式（仅应用）、「应用信息 / 卸载」（仅应用），
 * 以及分隔线下的通用项「编辑组件 / 设置事件 / 删除」。
 * 点空白或按返回键关闭。
 */
@Composable
fun ShortcutMenuOverlay(
    widget: WidgetData,
    viewport: State<ViewportState>,
    screenRect: Rect? = null,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onEditEvent: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Every later pkg!! sits inside an isApp branch, so it relies on this check having required a
    // non-blank package name.
    val isApp = widget.type == WidgetType.APP && !widget.packageName.isNullOrBlank()
    val pkg = widget.packageName
    // Keyed by pkg, so the shortcut list and the permission flag start empty each time the package
    // changes.
    val shortcutsState = rememberAppShortcuts(pkg, isApp)

    // 组件与菜单先弹出（pop），遮罩随后铺开（freeze）
    val pop = remember { Animatable(0f) }
    // Both animations start together when the overlay enters composition. Pop ends at 220 ms and
    // freeze at 380 ms, so the item and card settle before the scrim has finished spreading.
    LaunchedEffect(Unit) { pop.animateTo(1f, tween(220, easing = FastOutSlowInEasing)) }
    val freeze = remember { Animatable(0f) }
    LaunchedEffect(Unit) { freeze.animateTo(1f, tween(380, easing = FastOutSlowInEasing)) }

    // 返回键关闭菜单
    BackHandler { onClose() }

    // Taps anywhere on this full-screen box close the menu. The card below swallows its own taps,
    // so only taps outside it reach this handler.
    Box(
        Modifier
            .fillMaxSize()
            // 点空白关闭
            .pointerInput(Unit) {
                detectTapGestures(onTap = { onClose() })
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // 渐变遮罩从被长按条目中心向外铺开
            val origin = Offset(size.width / 2f, size.height / 2f)
            // With no screenRect, the centre is the world top-left mapped to the screen plus half
            // the scaled size. For example, width 100 at scale 2 puts the centre 100 px to the
            // right of the mapped origin.
            val widgetCenter = screenRect?.center ?: run {
                val vp = viewport.value
                val widgetOrigin = worldToScreen(vp, Offset(widget.x, widget.y), origin)
                Offset(
                    x = widgetOrigin.x + widget.width * vp.scale / 2f,
                    y = widgetOrigin.y + widget.height * vp.scale / 2f,
                )
            }
            // 半径随 freeze 扩到覆盖最远的屏幕角，至少为 1 以免渐变半径非正
            val radius = (maxOf(
                widgetCenter.getDistance(),
                (widgetCenter - Offset(size.width, 0f)).getDistance(),
                (widgetCenter - Offset(0f, size.height)).getDistance(),
                (widgetCenter - Offset(size.width, size.height)).getDistance(),
            ) * freeze.value).coerceAtLeast(1f)
            // The stops keep the dim colour solid out to 80% of the radius and fade it to
            // transparent over the last 20%, giving a soft leading edge as freeze grows. Worked
            // example: on a 1080×1920 screen with the centre at (540,960), the farthest corner is
            // about 1101 px away, so at freeze 0.5 the radius is about 551.
            val dim = Color.Black.copy(alpha = 0.6f)
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to dim,
                        0.8f to dim,
                        1f to Color.Transparent,
                    ),
                    center = widgetCenter,
                    radius = radius,
                ),
                center = widgetCenter,
                radius = radius,
            )
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // This origin is the screen centre in pixels, the same point the scrim Canvas derives
            // from its size. Both layers therefore map world coordinates to the same screen
            // position.
            val origin = with(density) { Offset(maxWidth.toPx() / 2f, maxHeight.toPx() / 2f) }
            val maxWidthPx = with(density) { maxWidth.toPx() }
            val maxHeightPx = with(density) { maxHeight.toPx() }
            val menuWidth = 272.dp
            // The widget size is converted from pixels to dp for layout at scale 1. The viewport
            // scale is applied afterwards by the graphicsLayer, not by layout.
            val widgetWidth = with(density) { widget.width.toDp() }
            val widgetHeight = with(density) { widget.height.toDp() }

            // 被长按的条目：摆到它在屏幕上的位置，随 pop 放大到原尺寸
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val vp = viewport.value
                        // A given screenRect is already in screen pixels, so no viewport scale is
                        // applied. Otherwise the content is scaled by the current viewport zoom.
                        val baseScale = if (screenRect != null) 1f else vp.scale
                        val topLeft = screenRect?.topLeft ?: worldToScreen(vp, Offset(widget.x, widget.y), origin)
                        val contentWidth = screenRect?.width ?: (widget.width * baseScale)
                        val contentHeight = screenRect?.height ?: (widget.height * baseScale)
                        // popScale runs from 0.88 to 1. With the transform origin at the top-left,
                        // the translation adds half of the lost size so the item shrinks about its
                        // centre. For example, a 200 px wide item at popScale 0.88 is shifted 12
                        // px right.
                        val popScale = 0.88f + 0.12f * pop.value
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = baseScale * popScale
                        scaleY = baseScale * popScale
                        translationX = topLeft.x + contentWidth * (1f - popScale) / 2f
                        translationY = topLeft.y + contentHeight * (1f - popScale) / 2f
                    },
            ) {
                // Items given a screenRect are drawn with DockItemContent at that rect's size.
                // Canvas items use the regular WidgetView.
                if (screenRect != null) {
                    val displayWidth = with(density) { screenRect.width.toDp() }
                    val displayHeight = with(density) { screenRect.height.toDp() }
                    Box(Modifier.size(displayWidth, displayHeight)) {
                        DockItemContent(widget)
                    }
                } else {
                    WidgetView(widget, Modifier.size(widgetWidth, widgetHeight))
                }
            }

            // On the first frame this is 0, so placement assumes a zero-height card. When
            // onSizeChanged stores the real height, the offset lambda reads this state again and
            // moves the card.
            var menuHeightPx by remember { mutableStateOf(0f) }  // 测量菜单高度以便夹紧位置

            Column(
                modifier = Modifier
                    .width(menuWidth)
                    .offset {
                        // 水平居中于条目并夹在屏幕内；条目下方放得下就放下方，否则放上方
                        val vp = viewport.value
                        val anchor = screenRect ?: run {
                            val topLeft = worldToScreen(vp, Offset(widget.x, widget.y), origin)
                            Rect(topLeft, Size(widget.width * vp.scale, widget.height * vp.scale))
                        }
                        val menuWidthPx = menuWidth.toPx()
                        // The card is centred on the item and clamped to 20 px margins. The max()
                        // keeps the upper bound at least 20 on screens narrower than the card plus
                        // 40 px. Example: a screen 1080 px wide with a 748 px card gives the range
                        // [20, 312], so an anchor centred at x 100 yields left 20.
                        val left = (anchor.center.x - menuWidthPx / 2f)
                            .coerceIn(20f, max(20f, maxWidthPx - menuWidthPx - 20f))
                        // The gap (8) and margins (20) are raw pixels, not dp. The card goes below
                        // the item only if its whole measured height fits above the bottom margin.
                        // Otherwise it goes above, but never higher than 20 px from the top.
                        val top = if (anchor.bottom + 8f + menuHeightPx <= maxHeightPx - 20f) {
                            anchor.bottom + 8f
                        } else {
                            max(20f, anchor.top - 8f - menuHeightPx)
                        }
                        // The card starts 12 px lower and rises into place as pop reaches 1.
                        IntOffset(left.roundToInt(), (top + 12f * (1f - pop.value)).roundToInt())
                    }
                    .graphicsLayer {
                        // This layer uses the default centre transform origin, so the card grows
                        // about its middle while fading in with pop.
                        val s = pop.value
                        scaleX = 0.88f + 0.12f * s
                        scaleY = 0.88f + 0.12f * s
                        alpha = s
                    }
                    .shadow(18.dp, RoundedCornerShape(20.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xF7FCFDFF))
                    .border(
                        width = 0.5.dp,
                        color = Color.Black.copy(alpha = 0.06f),
                        shape = RoundedCornerShape(20.dp)
                    )
                    .onSizeChanged { menuHeightPx = it.height.toFloat() }
                    .pointerInput(Unit) {
                        // Consuming taps here keeps them from reaching the outer box, whose tap
                        // handler would close the menu.
                        detectTapGestures { /* 吞掉点击，不穿透到背景层关闭菜单 */ }
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no label, the title falls back to a name derived from the widget type.
                Text(
                    text = widget.label ?: widgetTypeTitle(widget.type),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    color = Color(0xFF17191C),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // 应用快捷方式
                if (isApp && shortcutsState.shortcuts.isNotEmpty()) {
                    MenuDivider()
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each chip launches its shortcut by id for this package, then closes the
                        // overlay. The icon may be missing from the map, in which case the chip
                        // shows an empty tile.
                        items(shortcutsState.shortcuts) { shortcut ->
                            ShortcutChip(
                                label = shortcut.shortLabel?.toString().orEmpty(),
                                icon = shortcutsState.icons[shortcut.id],
                                onClick = {
                                    AppShortcutProvider.start(context, pkg!!, shortcut.id)
                                    onClose()
                                },
                            )
                        }
                    }
                }
                // Shown when rememberAppShortcuts found no shortcut host permission. Tapping it
                // opens the default-home settings through openDefaultHomeSettings and closes the
                // menu.
                if (isApp && shortcutsState.permissionDenied) {
                    MenuDivider()
                    MenuHintRow(
                        title = "应用快捷方式不可用",
                        subtitle = "将无疆桌面设为默认桌面后，可长按直达\"扫一扫\"等功能",
                        onClick = {
                            openDefaultHomeSettings(context)
                            onClose()
                        },
                    )
                }

                // 应用专属：信息 / 卸载
                if (isApp) {
                    MenuDivider()
                    // The app actions close the overlay themselves after starting their intents.
                    MenuActionRow("应用信息", onClick = {
                        openAppDetails(context, pkg!!)
                        onClose()
                    })
                    MenuActionRow("卸载", onClick = {
                        openUninstall(context, pkg!!)
                        onClose()
                    })
                }

                // 通用组件操作
                MenuDivider()
                // Unlike the app actions, these rows call the given callbacks directly and do not
                // call onClose here.
                MenuActionRow("编辑组件", onClick = onEdit)
                MenuActionRow("设置事件", onClick = onEditEvent)
                MenuDivider()
                MenuActionRow("删除", danger = true, onClick = onDelete)
            }
        }
    }
}

/** 应用启用时加载其快捷方式；无宿主权限时标记 permissionDenied。 */
@Composable
fun rememberAppShortcuts(pkg: String?, enabled: Boolean): AppShortcutsState {
    // Returns empty state at first and replaces it once loading finishes. Nothing is loaded when
    // enabled is false or pkg is null. Only a change of pkg restarts the effect, so a change in
    // enabled alone does not trigger a load.
    val context = LocalContext.current
    var state by remember(pkg) { mutableStateOf(AppShortcutsState()) }
    LaunchedEffect(pkg) {
        if (!enabled || pkg == null) return@LaunchedEffect
        // Without host permission, only permissionDenied is set and no load is attempted, so the
        // menu shows the hint row instead of chips.
        if (!AppShortcutProvider.hasHostPermission(context)) {
            state = AppShortcutsState(permissionDenied = true)
            return@LaunchedEffect
        }
        // Loading runs on the IO dispatcher to keep it off the main thread. The pair's first and
        // second values become the state's first two constructor arguments, the shortcut list and
        // the icons keyed by shortcut id.
        val loaded = withContext(Dispatchers.IO) { loadShortcuts(context, pkg) }
        state = AppShortcutsState(loaded.first, loaded.second)
    }
    return state
}

/**
 * Supplies the menu title for unlabelled widgets. Any type not listed here, APP included, falls
 * through to the generic name.
 */
private fun widgetTypeTitle(type: WidgetType): String = when (type) {
    WidgetType.TEXT -> "文本"
    WidgetType.IMAGE -> "图片"
    WidgetType.BUTTON -> "按钮"
    WidgetType.SHAPE -> "形状"
    WidgetType.FOLDER -> "文件夹"
    WidgetType.CLOCK -> "时钟"
    WidgetType.DATE -> "日期"
    WidgetType.BATTERY -> "电池"
    WidgetType.DRAWER -> "抽屉"
    WidgetType.CONTACTS -> "通讯录"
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
    WidgetType.MESSAGE_ANCHOR -> "消息气泡"
    WidgetType.GLOBAL_SEARCH -> "全局搜索框"
    WidgetType.TASKBAR -> "运行任务栏"
    else -> "组件"
}

// ────────────────────── 样式原语 ──────────────────────

@Composable
fun ShortcutChip(label: String, icon: ImageBitmap?, onClick: () -> Unit) {
    // Each chip has a fixed 62 dp width so all entries in the row line up. The label is cut to a
    // single line with an ellipsis.
    Column(
        modifier = Modifier
            .width(62.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF0F2F5)),
            contentAlignment = Alignment.Center,
        ) {
            // With no icon, the 44 dp tile is still drawn empty, so chip heights stay the same.
            if (icon != null) {
                Image(icon, null, Modifier.size(28.dp), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF3C434C),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One tappable menu line. The danger flag only changes the text colour, and the subtitle line and
 * its spacer are added only when a subtitle is given.
 */
@Composable
fun MenuActionRow(
    text: String,
    subtitle: String? = null,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Text(
            text = text,
            color = if (danger) Color(0xFFE5484D) else Color(0xFF1B1E23),
            fontSize = 15.sp,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(3.dp))
            Text(
                text = subtitle,
                color = Color(0xFF878E98),
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Two-line tappable hint: an accented title over a smaller grey explanation. Unlike MenuActionRow,
 * the subtitle here is always present.
 */
@Composable
fun MenuHintRow(title: String, subtitle: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp)
    ) {
        Text(title, color = Color(0xFF2E6BE6), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(3.dp))
        Text(subtitle, color = Color(0xFF878E98), fontSize = 12.sp, lineHeight = 16.sp)
    }
}

@Composable
fun MenuDivider() {
    // The padding comes before fillMaxWidth, so the line starts 16 dp in from the start edge and
    // runs to the end edge.
    Box(
        Modifier
            .padding(start = 16.dp)  // 左侧缩进
            .fillMaxWidth()
            .height(0.5.dp)
            .background(Color.Black.copy(alpha = 0.07f))
    )
}

// ────────────────────── 动作 ──────────────────────

fun openAppDetails(context: Context, packageName: String) {
    // Any exception from startActivity is caught and turned into a toast. FLAG_ACTIVITY_NEW_TASK
    // is needed because the context here need not be an Activity.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        Toast.makeText(context, "无法打开应用信息", Toast.LENGTH_SHORT).show()
    }
}

/** 先走 ACTION_DELETE，失败降级 ACTION_UNINSTALL_PACKAGE，再失败转到应用详情。 */
fun openUninstall(context: Context, packageName: String) {
    Log.i("UninstallFlow", "openUninstall -> $packageName")
    // EXTRA_USER targets the uninstall at the current user. The exclude-from-recents flag keeps
    // the system dialog out of the recent tasks list.
    val deleteIntent = Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null))
        .putExtra(Intent.EXTRA_USER, Process.myUserHandle())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    // Success here only means startActivity did not throw. The user may still cancel the dialog,
    // and that does not trigger the fallbacks.
    if (runCatching { context.startActivity(deleteIntent) }.isSuccess) return

    Log.i("UninstallFlow", "ACTION_DELETE 拉起失败，降级 ACTION_UNINSTALL_PACKAGE")
    val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", packageName, null))
        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    if (runCatching { context.startActivity(uninstallIntent) }.isSuccess) return

    // Reached only when both uninstall intents failed to start. The app details page shows its own
    // toast if it also fails to open.
    Toast.makeText(context, "无法打开卸载页，已转到应用详情", Toast.LENGTH_SHORT).show()
    openAppDetails(context, packageName)
}
