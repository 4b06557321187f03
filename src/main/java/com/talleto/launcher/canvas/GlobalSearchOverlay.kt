/*
 * Shows a full-screen search popup anchored on an entry widget. Typing filters installed apps and
 * the widget's saved links as you type, and Enter opens a URL or runs an engine search. Every
 * choice calls onClose before it acts. GlobalSearchOverlay owns the query text and two animations,
 * started once on entry: pop drives the popup's scale and the results' alpha, and freeze drives
 * the radius of the dimming circle. anchorRectOf gives the same entry rectangle to the dimming
 * Canvas and to the popup layout, so both center on the entry widget. buildSearchTargetUrl turns
 * submitted text into the address handed to ActionExecutor, and AppResultItem and LinkResultItem
 * draw the tiles in the two result rows.
 */
package com.talleto.launcher.canvas

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.SearchEngines
import com.talleto.launcher.data.SearchShortcut
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.StyledContainer

import java.net.URLEncoder
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 全局搜索覆盖层：搜索栏 + 匹配应用 + 快捷访问链接。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlobalSearchOverlay(
    widget: WidgetData,
    allWidgets: List<WidgetData>,
    viewport: State<ViewportState>,
    apps: List<AppInfo>,
    /** 入口组件当前的屏幕矩形；null 时按组件静态位置计算。 */
    screenRect: Rect? = null,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // Both animations start at 0, so the first frame shows a zero-scale popup and a minimal
    // dimming circle.
    val pop = remember { Animatable(0f) }
    val freeze = remember { Animatable(0f) }

    // 开屏 = 弹窗 pop(0→1) + 圆形暗幕揭幕(freeze)。弹窗定位在入口组件原位。
    LaunchedEffect(Unit) {
        // pop runs in a child coroutine with its default spec, so it plays alongside the 380 ms
        // freeze tween rather than before it.
        launch { pop.animateTo(1f) }
        freeze.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
    }
    val searchFocus = remember { FocusRequester() }
    // Focus is requested 260 ms after entry. runCatching absorbs the exception requestFocus throws
    // if the requester is not yet attached to the text field.
    LaunchedEffect(Unit) { delay(260); runCatching { searchFocus.requestFocus() } }

    // System back is routed to onClose, the same exit as tapping outside or pressing ×.
    BackHandler { onClose() }

    var query by remember { mutableStateOf("") }
    // 匹配的应用（实时过滤）
    val matchedApps: List<AppInfo> = remember(query, apps) {
        // An app matches when its lowercased label contains the query, or when its pinyin contains
        // it as is. Only the first 8 hits in list order are kept, and a blank query yields none,
        // so the app row stays hidden until something is typed.
        val q = query.trim().lowercase()
        if (q.isEmpty()) emptyList() else apps
            .filter { it.label.lowercase().contains(q) || it.pinyin.contains(q) }
            .take(8)
    }
    // 过滤后的快捷访问链接
    val quickLinks = remember(query, widget.searchLinks) {
        val q = query.trim().lowercase()
        // Unlike apps, an empty query keeps every saved link, so the quick-access row is visible
        // as soon as the overlay opens.
        if (q.isEmpty()) widget.searchLinks
        else widget.searchLinks.filter { it.title.lowercase().contains(q) }
    }
    // 应用图标懒加载
    var appIcons by remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
    // The effect is keyed on matchedApps, so each new match list cancels the previous load and
    // starts another. An empty list returns early and keeps the old map, which does no harm
    // because tiles only look up current matches.
    LaunchedEffect(matchedApps) {
        if (matchedApps.isEmpty()) return@LaunchedEffect
        // Icons are loaded and converted to bitmaps on the IO dispatcher. A package whose lookup
        // or conversion throws is dropped from the map, and its tile falls back to an initial
        // letter.
        val icons = withContext(Dispatchers.IO) {
            matchedApps.associate { app ->
                app.packageName to runCatching {
                    context.packageManager.getApplicationIcon(app.packageName)
                        .toBitmap().asImageBitmap()
                }.getOrNull()
            }.filterValues { it != null }.mapValues { it.value!! }
        }
        // The whole map is replaced, so icons of apps that no longer match leave state.
        appIcons = icons
    }

    fun launchApp(app: AppInfo) {
        // launchApp, openLink and submit all close the overlay first and then hand the action to
        // ActionExecutor.
        onClose()
        ActionExecutor.execute(context, WidgetAction("OPEN_APP", app.packageName))
    }

    fun openLink(link: SearchShortcut) {
        onClose()
        // Links open through widget.browserPkg, the same browser setting a typed search uses.
        ActionExecutor.openUrlIn(context, link.url, widget.browserPkg)
    }

    fun submit() {
        val q = query.trim()
        // Input that is only whitespace does nothing and leaves the overlay open.
        if (q.isEmpty()) return
        onClose()
        ActionExecutor.openUrlIn(context, buildSearchTargetUrl(q, widget.searchEngine), widget.browserPkg)
    }

    // 点击空白处关闭
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) },
        contentAlignment = Alignment.TopStart
    ) {
        // 圆形暗幕：以入口组件中心为圆心，由内向外 α 0.6→0.6→0，半径随 freeze 扩到覆盖整屏。
        Canvas(Modifier.fillMaxSize()) {
            // The anchor is recomputed from the canvas size on every draw, so the dimming circle
            // follows viewport changes while the overlay is open.
            val screenCenter = Offset(size.width / 2f, size.height / 2f)
            val center = anchorRectOf(widget, allWidgets, viewport, screenRect, screenCenter).center
            // The radius is the distance to the farthest screen corner times freeze, so at freeze
            // 1 the circle covers the whole screen. For example, center (200,300) on a 1080×2400
            // screen is farthest from the bottom-right corner, about 2277 px away.
            // coerceAtLeast(1f) keeps the radius positive at freeze 0, since a radial gradient
            // needs a radius above zero.
            val rMax = (maxOf(
                center.getDistance(),
                (center - Offset(size.width, 0f)).getDistance(),
                (center - Offset(0f, size.height)).getDistance(),
                (center - Offset(size.width, size.height)).getDistance()
            ) * freeze.value).coerceAtLeast(1f)
            // The gradient stays at alpha 0.6 out to 80% of the radius, then fades to transparent
            // at the rim, giving a soft edge that grows outward.
            val dim = Color.Black.copy(alpha = 0.6f)
            drawCircle(
                brush = Brush.radialGradient(
                    0.00f to dim,
                    0.80f to dim,
                    1.00f to Color.Transparent,
                    center = center,
                    radius = rMax
                ),
                radius = rMax,
                center = center
            )
        }

        // 弹窗本体：按入口组件的屏幕矩形定位。
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // 视口中心，用于世界坐标→屏幕坐标换算。
            val screenCenter = with(density) { Offset(maxWidth.toPx() / 2f, maxHeight.toPx() / 2f) }
            // vw and vh are the overlay's size in px, used for horizontal clamping and for the
            // keyboard check.
            val vw = with(density) { maxWidth.toPx() }
            val vh = with(density) { maxHeight.toPx() }
            val entryRect = anchorRectOf(widget, allWidgets, viewport, screenRect, screenCenter)
            val anchor = entryRect
            // 弹窗宽度：取组件宽与 260dp 的较大值，且不小于视口宽减两侧边距。
            val safeShift = with(density) { 16.dp.toPx() }
            // The result is never below vw minus two 16 dp margins. Example at density 2.75 with
            // vw 1080: 260 dp is 715 px and the margins total 88 px, so an anchor 600 px wide
            // gives max(600, 715) = 715, which is then raised to 992.
            val popupWidthPx = maxOf(anchor.width, with(density) { 260.dp.toPx() }).coerceAtLeast(vw - safeShift * 2)
            // gapPx is the space kept between the popup's bottom and the keyboard's top when the
            // popup is lifted.
            val gapPx = with(density) { 12.dp.toPx() }
            val popupW = with(density) { popupWidthPx.toDp() }
            // The engine is read here only for the placeholder and hint text. submit resolves it
            // again inside buildSearchTargetUrl.
            val engine = SearchEngines.byId(widget.searchEngine)

            // 键盘规避：记录弹窗实测高度；键盘弹出且会遮住弹窗时把弹窗抬到键盘上方，用 Animatable 平滑过渡。
            val imeBottom = WindowInsets.imeAnimationTarget.getBottom(density)
            // imeHeight holds the popup Column's measured height in px. It stays 0 until the first
            // measure, and while it is 0 no lift is computed.
            var imeHeight by remember { mutableStateOf(0f) }
            val defaultTopPx = anchor.top
            // The popup is lifted only when its default top would sit below the highest top that
            // still clears the keyboard. Example: vh 2400, inset 900, popup 500, gap 33 gives
            // above = 967. An anchor top of 1200 is then moved to 967, while a top of 600 stays
            // put. The lifted top never goes above the 16 dp margin.
            val targetTopPx = if (imeBottom > 0 && imeHeight > 0f) {
                val above = vh - imeBottom - imeHeight - gapPx
                if (defaultTopPx > above) above.coerceAtLeast(safeShift) else defaultTopPx
            } else defaultTopPx
            val keyboardTop = remember { Animatable(0f) }
            LaunchedEffect(targetTopPx) {
                // On the first run keyboardTop still holds 0, so it is snapped to the default top.
                // Animating instead would slide the popup down from the top edge of the screen.
                if (keyboardTop.value == 0f && targetTopPx == defaultTopPx) keyboardTop.snapTo(targetTopPx)
                else keyboardTop.animateTo(targetTopPx)
            }

            Column(
                modifier = Modifier
                    .width(popupW)
                    .onSizeChanged { imeHeight = it.height.toFloat() }
                    .offset {
                        // Left is clamped into the margins. With the 992 px width from the example
                        // above, the upper bound is 1080 − 992 − 44 = 44, so x is pinned to 44 px
                        // whatever the anchor's left.
                        val x = anchor.left.coerceIn(safeShift, (vw - popupWidthPx - safeShift).coerceAtLeast(safeShift))
                        // While resting at the default top, the offset reads anchor.top directly,
                        // so anchor moves take effect at once. The Animatable is used only during
                        // or after a keyboard lift.
                        val y = if (targetTopPx == defaultTopPx && !keyboardTop.isRunning) defaultTopPx else keyboardTop.value
                        IntOffset(x.roundToInt(), y.roundToInt())
                    }
                    .graphicsLayer { transformOrigin = TransformOrigin(0f, 0f); scaleX = pop.value; scaleY = pop.value }
            ) {
                // 搜索栏：沿用入口组件的容器样式。
                StyledContainer(
                    widgetData = widget,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(with(density) { anchor.height.coerceAtLeast(with(density) { 44.dp.toPx() }).toDp() })
                        .shadow(
                            elevation = 12.dp,
                            shape = RoundedCornerShape(18.dp)
                        )
                        // 吞掉点击，避免触发外层关闭
                        .pointerInput(Unit) { detectTapGestures(onTap = {}) },
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The field takes the remaining row width beside the close button. Changes
                        // write straight into query, which re-runs both filters.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            textStyle = TextStyle(
                                fontSize = 15.sp,
                                color = Color.White.copy(alpha = 0.9f)
                            ),
                            cursorBrush = SolidColor(Color.White),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { submit() }),
                            modifier = Modifier.weight(1f).focusRequester(searchFocus).padding(start = 4.dp),
                            decorationBox = { inner ->
                                if (query.isEmpty()) Text("搜索 (${engine.name})", color = Color.White.copy(alpha = 0.45f), fontSize = 15.sp)
                                inner()
                            }
                        )
                        // The close button is a 28 dp rounded tile that calls onClose.
                        Box(
                            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.15f))
                                .clickable { onClose() },
                            contentAlignment = Alignment.Center
                        ) { Text("×", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp) }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // 结果区：匹配应用 + 快捷访问链接，两者之间用细分隔线区分。
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .graphicsLayer { alpha = pop.value }
                        .pointerInput(Unit) { detectTapGestures(onTap = {}) }
                        .padding(vertical = 10.dp)
                ) {
                    // 匹配的应用（输入时显示）
                    if (matchedApps.isNotEmpty()) {
                        // The app row appears only while at least one app matches, so it needs a
                        // non-blank query.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The icon may be null until loading finishes or when loading failed.
                            // AppResultItem handles both cases with a letter fallback.
                            items(matchedApps) { app ->
                                AppResultItem(
                                    name = app.label,
                                    icon = appIcons[app.packageName],
                                    onClick = { launchApp(app) }
                                )
                            }
                        }
                    }

                    // 分隔：应用行 ↔ 快捷访问
                    if (matchedApps.isNotEmpty() && quickLinks.isNotEmpty()) {
                        // The thin divider is drawn only when both rows are visible.
                        Spacer(Modifier.height(8.dp))
                        Box(
                            modifier = Modifier.padding(horizontal = 14.dp)
                                .fillMaxWidth().height(0.5.dp)
                                .background(Color.White.copy(alpha = 0.10f))
                        )
                        Spacer(Modifier.height(8.dp))
                    }

                    // 快捷访问
                    if (quickLinks.isNotEmpty()) {
                        // The link row shows all saved links on an empty query, and title
                        // substring matches otherwise.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            items(quickLinks) { link ->
                                LinkResultItem(
                                    link = link,
                                    onClick = { openLink(link) }
                                )
                            }
                        }
                    }

                    // The hint shows only when both rows are empty. Blank input gets usage
                    // instructions. Non-blank input gets the engine-search prompt, which also
                    // appears when nothing matched at all.
                    if (matchedApps.isEmpty() && quickLinks.isEmpty()) {
                        Text(
                            text = if (query.isBlank())
                                "输入关键词回车用「${engine.name}」搜索 · 输入网址直达 · 在组件属性里添加网址图标"
                            else
                                "无匹配应用，回车用「${engine.name}」搜索",
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * 查询 → 实际浏览器地址。
 * - 看起来是网址（http/https 开头，或含点、无空格且匹配 WEB_URL）：补 https 头后直接访问；
 * - 否则把编码后的查询填入搜索引擎模板。
 */
fun buildSearchTargetUrl(input: String, engineId: String): String {
    val q = input.trim()
    val looksLikeUrl = q.startsWith("http://") || q.startsWith("https://") ||
        (q.contains(".") && " " !in q && Patterns.WEB_URL.matcher(q).matches())
    if (looksLikeUrl) return if (q.startsWith("http://") || q.startsWith("https://")) q else "https://$q"
    val engine = SearchEngines.byId(engineId)
    // URLEncoder uses form encoding: spaces become "+" and non-ASCII characters become UTF-8
    // percent escapes, so "kotlin flow" becomes "kotlin+flow".
    val encoded = URLEncoder.encode(q, "UTF-8")
    // String.format inserts the encoded query into the engine's template string.
    val searchUrl = String.format(engine.template, encoded)
    return searchUrl
}

/**
 * 弹窗贴靠的入口组件矩形：优先用 screenRect；组件位于父形状内时按父形状矩形 + 内边距换算；
 * 否则取组件自身的静态屏幕矩形。
 */
private fun anchorRectOf(
    widget: WidgetData,
    allWidgets: List<WidgetData>,
    viewport: State<ViewportState>,
    screenRect: Rect?,
    screenCenter: Offset
): Rect {
    // A rectangle passed in by the caller takes priority over any computed position.
    if (screenRect != null) return screenRect

    // 组件的静态屏幕矩形：固定组件按屏幕比例定位，否则按视口换算。
    fun plainRectOf(w: WidgetData): Rect {
        // A pinned widget is placed by screen ratios, with the screen size recovered by doubling
        // screenCenter, and its width and height are used unscaled. For example, pinXRatio 0.25 on
        // a 1080 px screen puts its left edge at 270.
        if (w.pinned) {
            val sw = screenCenter.x * 2f; val sh = screenCenter.y * 2f
            val tl = Offset(w.pinXRatio * sw, w.pinYRatio * sh)
            return Rect(tl, Offset(tl.x + w.width, tl.y + w.height))
        }
        val vp = viewport.value
        // An unpinned widget's world position is mapped through worldToScreen, and its size is
        // multiplied by the viewport scale.
        val tl = worldToScreen(vp, Offset(w.x, w.y), screenCenter)
        return Rect(tl, Offset(tl.x + w.width * vp.scale, tl.y + w.height * vp.scale))
    }

    // A parentShapeId that matches no widget in allWidgets falls through to the widget's own plain
    // rectangle.
    val pm = widget.parentShapeId?.let { pid -> allWidgets.firstOrNull { it.id == pid } }
    if (pm != null) {
        val pr = plainRectOf(pm)
        val vp = viewport.value
        val p = if (pm.pinned) 1f else vp.scale
        val pad = pm.style.contentPadding
        // Child offsets are measured from inside the parent's content padding, in the parent's
        // scale. Example: parent left 100, scale 2, widget.x 10 and padding 8 give a left edge of
        // 100 + (10 + 8) × 2 = 136.
        val inner = Offset(pr.left + (widget.x + pad) * p, pr.top + (widget.y + pad) * p)
        return Rect(inner, Offset(inner.x + widget.width * p, inner.y + widget.height * p))
    }
    return plainRectOf(widget)
}

/** 应用结果项：圆角图标容器 + 底部名称。 */
@Composable
private fun AppResultItem(
    name: String,
    icon: ImageBitmap?,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.width(62.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 圆角图标容器；无图标时显示名称首字母
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center
        ) {
            // A loaded icon is drawn at 30 dp inside the 44 dp tile.
            if (icon != null) {
                Image(icon, null, Modifier.size(30.dp), contentScale = ContentScale.Fit)
            } else {
                // Without an icon, the tile shows the name's first character uppercased, or "?"
                // for an empty name.
                Text(name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(
            name,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/** 链接结果项（首字母图标 + 标题） */
@Composable
private fun LinkResultItem(
    link: SearchShortcut,
    onClick: () -> Unit
) {
    // 从 URL 生成稳定的首字母图标色
    val colors = listOf(
        0xFF0A84FF, 0xFF30D158, 0xFFFF9500, 0xFFBF5AF2,
        0xFF64D2FF, 0xFFFF375F, 0xFFFFD60A, 0xFF5E5CE6
    )
    // The background color comes from the URL's hash, so the same link keeps the same color across
    // recompositions and launches.
    val seed = link.url.hashCode()
    // The sign is removed and the result taken modulo the palette size. For example, seed 13 gives
    // 13 % 8 = 5, which selects the sixth color.
    val bgColor = colors[(if (seed < 0) -seed else seed) % colors.size]
    Column(
        modifier = Modifier.width(62.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                .background(Color(bgColor).copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center
        ) {
            // The tile shows the title's first character uppercased, or "★" when the title is
            // empty.
            Text(
                link.title.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "★",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            link.title,
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
