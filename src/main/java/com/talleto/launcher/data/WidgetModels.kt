/*
 * Converts the launcher's layout model to and from org.json: a CanvasLayout becomes a root object
 * with "version", "widgets" and "docks", each widget passes through WidgetData.toJson and each
 * style through WidgetStyle.toJsonObj, and parseLayout reverses this via widgetFromJson,
 * styleFromJson and readEvents. Many optional fields are written only when they differ from a
 * default, and the readers fall back to that same default, so an absent key and a default value
 * read back identically. Readers clamp numbers, whitelist enum-like strings and gate type-specific
 * keys on the widget type. A bad widget or dock entry is dropped on its own rather than failing
 * the whole parse. Folder children recurse through the same widget writer and reader.
 */
package com.talleto.launcher.data

import org.json.JSONArray
import org.json.JSONObject

// ====================================================================
//  挂件数据的辅助与序列化
//  ────────────────────────────────────────────────────────────────────
//  状态磁贴类型判断、开关操作 key、颜色串转换,以及 WidgetStyle /
//  WidgetData / CanvasLayout 与 JSON 之间的读写。
// ====================================================================

/** 木岛默认样式:半透深底 + 白字 + 18 圆角。 */
val DOCK_BAR_DEFAULT_STYLE = WidgetStyle(
    bgColor = 0xD91E232B, cornerRadius = 18f, opacity = 1f,
    textColor = 0xFFFFFFFF, textSize = 11f,
)

/** 判断一个类型是否是"状态/按钮"磁贴(图标+文字,有"亮"和"灭"两种样子)。 */
val WidgetType.isStatusLike: Boolean get() = this in StatusTile.ALL_TYPES

/** 是否开关态磁贴(点击切换真实系统状态)。 */
val WidgetType.isToggleTile: Boolean get() = this in StatusTile.TOGGLE_TYPES

/** 挂件对应的开关操作 key:开关态磁贴按类型给出,TOGGLE_BUTTON 取自身的 toggleOp(空白视为无);其它返回 null。 */
fun widgetToggleOp(w: WidgetData): String? = when (w.type) {
    // Only w.type decides the result. Every type not named here falls to the else branch and gets
    // null.
    WidgetType.TORCH -> "TORCH"
    WidgetType.DND -> "DND_TOGGLE"; WidgetType.BLUETOOTH -> "BLUETOOTH_TOGGLE"
    WidgetType.WIFI -> "WIFI_TOGGLE"; WidgetType.AIRPLANE -> "AIRPLANE_TOGGLE"
    WidgetType.ROTATE -> "ROTATE_TOGGLE"; WidgetType.MOBILE_DATA -> "MOBILE_DATA_TOGGLE"
    WidgetType.HOTSPOT -> "HOTSPOT_TOGGLE"; WidgetType.CELL -> "CELL_SIGNAL"
    // For TOGGLE_BUTTON the key comes from the widget itself: null, "" and whitespace-only values
    // all give null, and any other string is returned unchanged without validation.
    WidgetType.TOGGLE_BUTTON -> w.toggleOp?.takeIf { it.isNotBlank() }
    else -> null
}

// ---- Color helpers -------------------------------------------------

fun colorToHex(c: Long): String = String.format("#%08X", c)
/**
 * Reverses colorToHex. It strips one leading '#' and parses the rest as a base-16 Long, so
 * "#FF112233" gives 0xFF112233. Null input, or text that Long.parseLong rejects, gives null, which
 * lets every caller choose its own fallback color with ?:.
 */
fun hexToColorOrNull(s: String?): Long? = s?.let { runCatching { java.lang.Long.parseLong(it.removePrefix("#"), 16) }.getOrNull() }

// ---- WidgetStyle JSON ----------------------------------------------
// 默认值一般不写入,读取时缺键回落到默认值,老布局读出来不变。

fun WidgetStyle.toJsonObj(): JSONObject = JSONObject().apply {
    // A null bgColor writes no "bg" key, and styleFromJson reads an absent "bg" back as null.
    bgColor?.let { put("bg", colorToHex(it)) }
    // These five keys are written on every save, unlike the conditional keys below, and
    // styleFromJson reads each of them with its own fallback.
    put("radius", cornerRadius)
    put("opacity", opacity)
    put("textColor", colorToHex(textColor))
    put("textSize", textSize)
    put("fullRound", fullRound)
    // The gradient is stored as a nested object. On read, any kind other than "RADIAL" becomes
    // "LINEAR".
    gradient?.let { g ->
        put("grad", JSONObject().apply { put("kind", g.kind); put("c1", colorToHex(g.startColor)); put("c2", colorToHex(g.endColor)); put("angle", g.angle) })
    }
    // "bgFill" is written only alongside "bgImg". When it is absent or empty, the reader uses
    // "FIT".
    bgImageFileName?.let { put("bgImg", it); put("bgFill", bgImageFill) }   // 自定义背景图及其填充方式
    if (blurBg) put("blurBg", true)                         // 模糊背景(不写默认 false,老布局不变)
    if (autoBgColor) put("autoBg", true)                    // 按图自动底色
    fgImageFileName?.let { put("fgImg", it) }               // 自定义前景图
    fgBuiltin?.let { put("fgB", it) }                       // 内建素材
    fgTint?.let { put("fgT", colorToHex(it)) }              // 素材染色
    bgPattern?.let { put("bgP", it) }                       // 平铺图案
    bgPatternColor?.let { put("bgPC", colorToHex(it)) }     // 图案色
    // The border color is written only when the width is positive. Without it, the reader falls
    // back to 0xFFFFFFFF.
    if (borderWidth > 0f) { put("borderW", borderWidth); put("borderC", colorToHex(borderColor)) }   // 微边框(默认 0 不写)
    // The strength is written only while the shadow is on. Otherwise the reader uses 0.5, clamped
    // to 0.1..1.
    if (shadow) { put("shadow", true); put("shadowK", shadowStrength) }   // 投影:开关 + 强度(老布局不带→无投影)
    if (!showLabel) put("showLabel", false)                 // 仅图标不显文(默认显)
    iconMask?.let { put("mask", it) }                       // 图标容器蒙版
    if (contentPadding > 0f) put("pad", contentPadding)     // 内容内边距(默认 0 不写)
    if (rotation != 0f) put("rot", rotation)                // 内容整体顺时针旋转角(默认 0 不写,老布局不带→0)
    // The flag is stored inverted as "noclip". The default clipChildren = true therefore leaves no
    // key, and the reader negates it back.
    if (!clipChildren) put("noclip", true)                  // 不裁切子元素时才写(默认裁切不写,老布局渲染不变)
    fontFamily?.let { put("font", it) }                          // 系统字体(null=默认不写,老布局不变)
    if (textOffsetX != 0f) put("offX", textOffsetX)                   // 文字微调(默认 0 不写→老布局不变)
    if (textOffsetY != 0f) put("offY", textOffsetY)
    if (digitShrink > 0f) put("shrink", digitShrink)                  // 时钟时间自动缩小(默认 0 不写→老布局不变)
    textFit?.let { put("fit", it) }                                   // 文字缩放模式(null=默认不写,老布局不变)
    textPos?.let { put("tPos", it) }                                  // 文字位置(null=默认不写)
    textAlign?.let { put("tAl", it) }                                 // 文字对齐
    if (iconSize > 0f) put("iconS", iconSize)                         // 图标大小(默认 0 不写→自动)
    if (iconTextGap > 0f) put("iGap", iconTextGap)                    // 图标文字间距(默认 0 不写)
}

/**
 * Each key is read with a fallback that matches the writer's omission rule, then clamped or
 * checked against an allowed set. A malformed value never throws here; it lands on a default
 * instead. defaultFullRound applies only when the "fullRound" key is absent.
 */
fun styleFromJson(styleJo: JSONObject, defaultFullRound: Boolean = false): WidgetStyle {
    val bg = styleJo.optStringOrNull("bg")?.let { hexToColorOrNull(it) }
    val radius = styleJo.optDouble("radius", 0.0).toFloat()
    // Opacity never drops below 0.05. A stored 0 reads as 0.05, and 1.5 reads as 1.0.
    val opacity = styleJo.optDouble("opacity", 1.0).toFloat().coerceIn(0.05f, 1.0f)
    // A missing or unparsable textColor makes hexToColorOrNull return null, so the text falls back
    // to 0xFFFFFFFF.
    val textColor = hexToColorOrNull(styleJo.optString("textColor")) ?: 0xFFFFFFFF
    val textSize = styleJo.optDouble("textSize", 14.0).toFloat()
    // 无 fullRound 键时用调用方给的默认(FOLDER 为 true,其它为 false)
    val fullRound = styleJo.optBoolean("fullRound", defaultFullRound)
    // If the color strings fail to parse, c1 and c2 fall back to fixed colors. The angle defaults
    // to 135 and is clamped, so 400 reads as 360.
    val gradient = styleJo.optJSONObject("grad")?.let { gj ->
        GradientSpec(gj.optString("kind").let { if (it == "RADIAL") "RADIAL" else "LINEAR" },
            hexToColorOrNull(gj.optString("c1")) ?: 0xFF2A6BD6,
            hexToColorOrNull(gj.optString("c2")) ?: 0xFF9DC1FF,
            gj.optDouble("angle", 135.0).toFloat().coerceIn(0f, 360f))
    }
    val bgImage = styleJo.optStringOrNull("bgImg")
    // optString's fallback covers a missing key, and ifEmpty also turns an explicitly empty string
    // into "FIT".
    val bgFill = styleJo.optString("bgFill", "FIT").ifEmpty { "FIT" }
    val blurBg = styleJo.optBoolean("blurBg", false)        // 旧布局读不到→false(不糊,零变化)
    val autoBgColor = styleJo.optBoolean("autoBg", false)   // 旧布局读不到→false(不自动底色,零变化)
    val fgImage = styleJo.optStringOrNull("fgImg")
    val fgBuiltin = styleJo.optStringOrNull("fgB")              // 旧布局无 → null(无素材)
    val fgTint = styleJo.optStringOrNull("fgT")?.let { hexToColorOrNull(it) }
    val bgPattern = styleJo.optStringOrNull("bgP")              // 旧布局无 → null(无图案)
    val bgPatternColor = styleJo.optStringOrNull("bgPC")?.let { hexToColorOrNull(it) }
    val borderWidth = styleJo.optDouble("borderW", 0.0).toFloat().coerceAtLeast(0f)   // 旧布局读不到→0(零变化)
    val borderColor = hexToColorOrNull(styleJo.optString("borderC")) ?: 0xFFFFFFFF
    val shadow = styleJo.optBoolean("shadow", false)             // 旧布局这俩键读不到→false/0.5(无投影,零变化)
    // The strength is read and clamped even when shadow is false, so it survives a later
    // re-enable.
    val shadowStrength = styleJo.optDouble("shadowK", 0.5).toFloat().coerceIn(0.1f, 1.0f)
    val showLabel = styleJo.optBoolean("showLabel", true)        // 旧布局无 → true(照常显标签,零变化)
    // Only the three listed mask names survive. Any other string, including a lowercase variant,
    // reads as null.
    val iconMask = styleJo.optStringOrNull("mask")?.takeIf { it in listOf("ORIGINAL", "CIRCLE", "ROUNDED") }   // 旧布局无/非法→null(原形,零变化)
    val contentPadding = styleJo.optDouble("pad", 0.0).toFloat().coerceAtLeast(0f)             // 旧布局无 → 0(零内边距,零变化)
    // The angle is clamped, not wrapped, so a stored 270 reads as 180 rather than -90.
    val rotation = styleJo.optDouble("rot", 0.0).toFloat().coerceIn(-180f, 180f)               // 旧布局无 → 0(不旋转,零变化)
    val clipChildren = !styleJo.optBoolean("noclip", false)    // 旧布局无 → true(仍裁切,零变化)
    val fontFamily = styleJo.optStringOrNull("font")?.takeIf { it in WidgetFont.ALL }   // 旧布局无 → null(默认字体,零变化)
    val textOffsetX = styleJo.optDouble("offX", 0.0).toFloat()                    // 旧布局无 → 0(零位移,零变化)
    val textOffsetY = styleJo.optDouble("offY", 0.0).toFloat()
    // digitShrink is limited to 0..0.6, so 0.9 reads as 0.6 and a negative value reads as 0.
    val digitShrink = styleJo.optDouble("shrink", 0.0).toFloat().coerceIn(0f, 0.6f)   // 旧布局无 → 0(不缩小,零变化)
    val textFit = styleJo.optStringOrNull("fit")?.takeIf { it == "UNIFORM" || it == "STRETCH" }   // 旧布局无 → null(保真,零变化)
    val textPos = styleJo.optStringOrNull("tPos")?.takeIf { it in TextPosition.ALL }   // 旧布局无 → null(默认位置,零变化)
    val textAlign = styleJo.optStringOrNull("tAl")?.takeIf { it in TextWidgetAlign.ALL }   // 旧布局无 → null(零变化)
    val iconSize = styleJo.optDouble("iconS", 0.0).toFloat().coerceAtLeast(0f)                 // 旧布局无 → 0(图标自动)
    val iconTextGap = styleJo.optDouble("iGap", 0.0).toFloat().coerceAtLeast(0f)               // 旧布局无 → 0(默认间距)
    // The arguments are positional, so their order must follow WidgetStyle's constructor
    // parameters. Note that textAlign comes last here, after iconTextGap, and is not next to
    // textPos.
    return WidgetStyle(bg, radius, opacity, textColor, textSize, fullRound, gradient, bgImage, bgFill, blurBg, autoBgColor, fgImage, fgBuiltin, fgTint, bgPattern, bgPatternColor, borderWidth, borderColor, shadow, shadowStrength, showLabel, iconMask, contentPadding, rotation, clipChildren, fontFamily, textOffsetX, textOffsetY, digitShrink, textFit, textPos, iconSize, iconTextGap, textAlign)
}

// ---- WidgetData JSON -----------------------------------------------

fun WidgetData.toJson(): JSONObject = JSONObject().apply {
    // The id, type name, geometry and z are always written. When a widget is saved through
    // CanvasLayout.toJsonString, "z" is then overwritten with the list index.
    put("id", id); put("type", type.name)
    put("x", x); put("y", y); put("w", width); put("h", height); put("z", z)
    label?.let { put("label", it) }; packageName?.let { put("pkg", it) }
    // The shape kind is written only for SHAPE. The reader falls back to RECTANGLE when it is
    // missing or not a valid ShapeKind name.
    if (type == WidgetType.SHAPE) put("shape", shapeKind.name)   // 仅图形写形状
    imageFileName?.let { put("image", it) }
    put("style", style.toJsonObj())
    // Only non-null slots are written. An events object whose slots are all null is still written
    // as an empty object.
    events?.let { e ->
        put("events", JSONObject().apply {
            e.tap?.let { put("tap", it.toJson()) }
            e.doubleTap?.let { put("doubleTap", it.toJson()) }
            e.longPress?.let { put("longPress", it.toJson()) }
        })
    }
    // Children are written only for a non-empty FOLDER. A missing "children" key reads back as an
    // empty list.
    if (type == WidgetType.FOLDER && children.isNotEmpty()) {
        put("children", org.json.JSONArray().apply {
            for (c in children) put(c.toJson())   // 递归(子可含子文件夹),复用本 toJson
        })
    }
    // The reader also requires type CLOCK, so a "sec" key on any other type is ignored.
    if (type == WidgetType.CLOCK) put("sec", showSeconds)   // 时钟是否显示秒
    if (type == WidgetType.BATTERY) {
        batteryIcon?.let { put("batIcon", it) }            // null=默认样式,不写(老布局不变)
        if (batteryTextInside) put("batIn", true)          // false=默认不写(老布局零变化)
    }
    // The status icon and on-color are written only for StatusTile.ALL_TYPES. The reader applies
    // the same type gate.
    if (type.isStatusLike) {
        statusIcon?.let { put("sIcon", it) }               // null=默认图标,不写
        statusOnColor?.let { put("sOn", colorToHex(it)) }  // null=默认开态色,不写(老布局零变化)
    }
    if (type == WidgetType.TOGGLE_BUTTON) {
        toggleOp?.let { put("tgOp", it) }                  // 开关项
        toggleIconOff?.let { put("tgOff", it) }            // 关态图标
        toggleIconOn?.let { put("tgOn", it) }              // 开态图标
        // TOGGLE_BUTTON stores its on-color under the same "sOn" key. widgetFromJson accepts "sOn"
        // for both status-like types and TOGGLE_BUTTON.
        statusOnColor?.let { put("sOn", colorToHex(it)) }  // 按钮开态换色(与磁贴共用 sOn)
    }
    if (type == WidgetType.TEXT) {
        labelBind?.let { put("lb", it) }                   // null=静态文字,不写(老布局零变化)
        netUrl?.let { put("nUrl", it) }                    // JSON 文本源;null 不写
        netPath?.let { put("nPath", it) }                  // 点号取值路径;null 不写
        // Only non-default intervals are written. The reader clamps to 1..120, so a stored 0 reads
        // as 1 and 500 reads as 120.
        if (netRefreshMin != 5) put("nMin", netRefreshMin) // 默认 5 分钟不写
        notifyPkg?.let { put("ntPkg", it) }                // 通知监听:监听的包名(不写=不监听)
    }
    if (type == WidgetType.IMAGE) {
        imgUrl?.let { put("iUrl", it) }                    // 网络配图;null 不写(老布局零变化)
        if (imgRefreshMin != 30) put("iMin", imgRefreshMin) // 默认 30 分钟不写
        slideshowDir?.let { put("sDir", it) }              // 相册轮播目录;null 不写(老布局零变化)
    }
    // Only the non-default false is written, and the reader uses true when the key is absent.
    if ((type.isToggleTile || type == WidgetType.TOGGLE_BUTTON) && !statusBgReactive) put("sBg", false)   // 按钮底跟随开关态(默认 true 不写)
    if (hidden) put("hid", true)             // false=默认可见,不写(老布局零变化)
    if (defHidden) put("defHid", true)        // 布局里的默认隐藏状态(false=默认不写)
    if (showOnState) put("showOn", true)     // false=默认不写(老布局零变化)
    if (type == WidgetType.SHAPE) {
        packDir?.let {
            // Pack settings are written only while packDir is set. "pkAncD" holds a distance; when
            // only the older "pkAnc" key exists, widgetFromJson converts it.
            put("pkDir", it); put("pkGap", packGap); put("pkAncD", packAnchor)   // pkAncD=距锚点距离;旧 pkAnc 的迁移见 widgetFromJson
            if (packMembers.isNotEmpty()) put("pkMem", org.json.JSONArray().apply { packMembers.forEach { put(it) } })
        }
    }
    // The pin ratios are written only together with "pin". The reader clamps each of them to
    // 0..0.98.
    if (pinned) { put("pin", true); put("pinX", pinXRatio); put("pinY", pinYRatio) }   // 钉位不写(默认)→老布局零变化
    parentShapeId?.let { put("parent", it) }   // 所属图形 id(不写=未归属)
    if (type == WidgetType.CONTACT) { contactPhone?.let { put("cphone", it) }; contactUri?.let { put("curi", it) } }   // 联系人号码/URI(null 不写,老布局零变化)
    // An id below zero is not written, and the reader uses -1 when the key is absent.
    if (type == WidgetType.APPWIDGET && appWidgetId >= 0) put("awid", appWidgetId)   // 系统 widget 宿主 id(-1/非该类型不写,老布局零变化)
    // Portal position and scale are written only while the portal is enabled. The reader clamps
    // the scale to 0.2..3.0.
    if (portalEnabled) { put("portal", true); put("pX", portalX); put("pY", portalY); put("pS", portalScale) }   // 门户:关=默认不写(老布局零变化);开才写 局部坐标/缩放
    if (type == WidgetType.GLOBAL_SEARCH) {
        // The engine name is written only when it is not "baidu". The reader also falls back to
        // "baidu" for names that SearchEngines.isValid rejects.
        if (searchEngine != "baidu") put("se", searchEngine)   // 默认百度不写(老布局零变化)
        browserPkg?.let { put("bpkg", it) }                    // null=系统默认浏览器,不写
        if (searchLinks.isNotEmpty()) put("slk", org.json.JSONArray().apply {   // 自定义直达链接(空不写)
            searchLinks.forEach { put(JSONObject().apply { put("t", it.title); put("u", it.url) }) }
        })
    }
    if (type == WidgetType.TASKBAR && taskbarWindowMin != 60) put("tbWin", taskbarWindowMin)   // 任务栏统计窗口默认 60 分钟不写(老布局零变化)
    // Only a valid, non-CENTER alignment is written, so null and "CENTER" both read back as null.
    if (type == WidgetType.TASKBAR) taskbarAlign?.let { if (TaskbarAlign.valid(it) && it != "CENTER") put("tbAl", it) }   // 排布默认 CENTER 不写(老布局零变化)
    if (type == WidgetType.APP) shortcutId?.let { put("scId", it) }   // APP 系统快捷方式 id(null=应用本身,不写)
}

/**
 * "kind" is always written, "value" only when it is non-null, and "anim" only when it is true.
 * This mirrors the fallbacks in toWidgetAction.
 */
private fun WidgetAction.toJson() = JSONObject().apply {
    put("kind", kind)
    value?.let { put("value", it) }
    if (anim) put("anim", true)          // 点按微动效;false 不写(老布局兼容)
}

/**
 * A missing kind reads as "OPEN_APP", a missing or explicitly null value reads as null, and a
 * missing anim reads as false.
 */
private fun JSONObject.toWidgetAction() = WidgetAction(
    kind = optString("kind", "OPEN_APP"),
    value = optStringOrNull("value"),
    anim = optBoolean("anim", false),
)

/**
 * A missing or unknown "type" becomes TEXT. "x", "y", "w" and "h" are read with getDouble, which
 * throws when a key is missing or not numeric. Callers in this file wrap each call in runCatching,
 * so such an entry is dropped. Keys for other types are ignored, and those fields get fixed
 * defaults.
 */
fun widgetFromJson(jo: JSONObject): WidgetData {
    val type = runCatching { WidgetType.valueOf(jo.getString("type")) }.getOrDefault(WidgetType.TEXT)
    val styleJo = jo.optJSONObject("style")
    // The pack direction is kept only for SHAPE and only when PackDir.valid accepts it. It then
    // drives the anchor migration below.
    val vPackDir = if (type == WidgetType.SHAPE) jo.optStringOrNull("pkDir")?.takeIf { PackDir.valid(it) } else null
    // 锚点迁移:有新键 pkAncD 直接读;
    // 仅旧 pkAnc(原始锚点坐标)且方向为 RIGHT/DOWN → 距离 = 轴向长度 - 两侧内边距 - 旧值
    val vPackAnc = if (type == WidgetType.SHAPE) {
        // The new "pkAncD" key wins whenever it is present. Its value is clamped to zero or more.
        when {
            jo.has("pkAncD") -> jo.optDouble("pkAncD", 0.0).toFloat().coerceAtLeast(0f)
            else -> {
                // The older value is used as-is for other directions, or when it is 0.
                val ob = jo.optDouble("pkAnc", 0.0).toFloat()
                if (ob == 0f || (vPackDir != "RIGHT" && vPackDir != "DOWN")) ob.coerceAtLeast(0f)
                else {
                    val pad = styleJo?.optDouble("pad", 0.0)?.toFloat() ?: 0f
                    val lenRaw = if (vPackDir == "RIGHT") jo.optDouble("w", 0.0) else jo.optDouble("h", 0.0)
                    (lenRaw.toFloat() - pad * 2f - ob).coerceAtLeast(0f)
                }
            }
        }
    } else 0f
    // An id that is missing, null or empty gets a fresh random UUID on every load, so an id-less
    // entry changes id each time it is read. Clamps follow the same pattern: nMin 0 becomes 1,
    // tbWin 1 becomes 5 and iMin 500 becomes 120. Search links with a blank url are dropped, and
    // an empty title becomes "直达".
    return WidgetData(
        // 缺 id 或 id 为空时给随机 UUID
        id = jo.optStringOrBlank("id").ifEmpty { java.util.UUID.randomUUID().toString() },
        type = type,
        x = jo.getDouble("x").toFloat(),
        y = jo.getDouble("y").toFloat(),
        width = jo.getDouble("w").toFloat(),
        height = jo.getDouble("h").toFloat(),
        z = jo.optInt("z", 0),
        label = jo.optStringOrNull("label"),
        packageName = jo.optStringOrNull("pkg"),
        shapeKind = runCatching { ShapeKind.valueOf(jo.optString("shape", ShapeKind.RECTANGLE.name)) }.getOrDefault(ShapeKind.RECTANGLE),
        imageFileName = jo.optStringOrNull("image"),
        style = styleJo?.let { styleFromJson(it, defaultFullRound = type == WidgetType.FOLDER) } ?: WidgetStyle.defaultFor(type),
        events = readEvents(jo),
        showSeconds = type == WidgetType.CLOCK && jo.optBoolean("sec", false),   // 老布局无 → false(零变化)
        batteryIcon = if (type == WidgetType.BATTERY) jo.optStringOrNull("batIcon")?.takeIf { it == "RING_SOLID" || it == "RING_DASHED" || it == "BARS" } else null,   // 非法值→null(默认样式)
        batteryTextInside = type == WidgetType.BATTERY && jo.optBoolean("batIn", false),                                   // 老布局无 → false(零变化)
        statusIcon = if (type.isStatusLike) jo.optStringOrNull("sIcon")?.takeIf { StatusTile.validIcon(it) } else null,    // 非法/无 → null(默认图标)
        statusOnColor = if (type.isStatusLike || type == WidgetType.TOGGLE_BUTTON) jo.optStringOrNull("sOn")?.let { hexToColorOrNull(it) } else null,   // 磁贴/按钮共用:老布局无 → null
        statusBgReactive = if (type.isToggleTile || type == WidgetType.TOGGLE_BUTTON) jo.optBoolean("sBg", true) else true,   // 老布局无 → true(按钮底跟随开关态)
        toggleOp = if (type == WidgetType.TOGGLE_BUTTON) jo.optStringOrNull("tgOp") else null,                              // 开关项;无 → null
        toggleIconOff = if (type == WidgetType.TOGGLE_BUTTON) jo.optStringOrNull("tgOff") else null,
        toggleIconOn = if (type == WidgetType.TOGGLE_BUTTON) jo.optStringOrNull("tgOn") else null,
        labelBind = if (type == WidgetType.TEXT) jo.optStringOrNull("lb")?.takeIf { it in LabelBind.IDS } else null,   // 老布局无 → null(静态文字)
        netUrl = if (type == WidgetType.TEXT) jo.optStringOrNull("nUrl")?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") } else null,   // 非 http URL 丢弃
        netPath = if (type == WidgetType.TEXT) jo.optStringOrNull("nPath")?.trim()?.takeIf { it.isNotEmpty() } else null,
        netRefreshMin = if (type == WidgetType.TEXT) jo.optInt("nMin", 5).coerceIn(1, 120) else 5,
        imgUrl = if (type == WidgetType.IMAGE) jo.optStringOrNull("iUrl")?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") } else null,   // 非 http URL 丢弃(老布局零变化)
        imgRefreshMin = if (type == WidgetType.IMAGE) jo.optInt("iMin", 30).coerceIn(1, 120) else 30,
        slideshowDir = if (type == WidgetType.IMAGE) jo.optStringOrNull("sDir")?.trim()?.takeIf { it.isNotEmpty() } else null,   // 相册轮播目录;空=普通配图
        hidden = jo.optBoolean("hid", false),    // 老布局无 → false(默认可见,零变化)
        defHidden = jo.optBoolean("defHid", false),   // 默认隐藏状态;老布局无 → false
        showOnState = jo.optBoolean("showOn", false),   // 老布局无 → false(零变化)
        packDir = vPackDir,
        packGap = if (type == WidgetType.SHAPE) jo.optDouble("pkGap", 0.0).toFloat().coerceIn(0f, 400f) else 0f,
        packMembers = if (type == WidgetType.SHAPE) jo.optJSONArray("pkMem")?.let { a -> buildList { for (i in 0 until a.length()) runCatching { a.getString(i) }.getOrNull()?.let { add(it) } } }.orEmpty() else emptyList(),
        packAnchor = vPackAnc,
        pinned = jo.optBoolean("pin", false), pinXRatio = jo.optDouble("pinX", 0.1).toFloat().coerceIn(0f, 0.98f), pinYRatio = jo.optDouble("pinY", 0.1).toFloat().coerceIn(0f, 0.98f),   // 老布局无 pin → false(零变化);钉位比例夹在 0..0.98 防越界
        parentShapeId = jo.optStringOrNull("parent"),                         // 老布局无 → null(未归属,零变化)
        contactPhone = jo.optStringOrNull("cphone"),   // 联系人号码/URI;老布局无 → null
        contactUri = jo.optStringOrNull("curi"),
        appWidgetId = if (type == WidgetType.APPWIDGET) jo.optInt("awid", -1) else -1,   // 系统 widget 宿主 id;老布局无 → -1
        portalEnabled = jo.optBoolean("portal", false),               // 老布局无 → false(关=零变化)
        portalX = jo.optDouble("pX", 0.0).toFloat(),
        portalY = jo.optDouble("pY", 0.0).toFloat(),
        portalScale = jo.optDouble("pS", 1.0).toFloat().coerceIn(0.2f, 3.0f),
        searchEngine = if (type == WidgetType.GLOBAL_SEARCH) jo.optStringOrNull("se")?.takeIf { SearchEngines.isValid(it) } ?: "baidu" else "baidu",   // 老布局无/非法 → 百度(零变化)
        browserPkg = if (type == WidgetType.GLOBAL_SEARCH) jo.optStringOrNull("bpkg")?.trim()?.takeIf { it.isNotEmpty() } else null, // null=系统默认浏览器
        searchLinks = if (type == WidgetType.GLOBAL_SEARCH) jo.optJSONArray("slk").let { a -> buildList { for (i in 0 until (a?.length() ?: 0)) runCatching { a!!.getJSONObject(i) }.getOrNull()?.let { add(SearchShortcut(it.optString("t").ifEmpty { "直达" }, it.optString("u"))) } }.filter { it.url.isNotBlank() } } else emptyList(),   // 自定义直达链接;老布局无 → 空(零变化)
        taskbarWindowMin = if (type == WidgetType.TASKBAR) jo.optInt("tbWin", 60).coerceIn(5, 1440) else 60, // 老布局无 → 60 分钟(零变化);边界防 0/负
        taskbarAlign = if (type == WidgetType.TASKBAR) jo.optStringOrNull("tbAl")?.takeIf { TaskbarAlign.valid(it) } else null, // 老布局无 → null(居中=默认零变化)
        notifyPkg = if (type == WidgetType.TEXT) jo.optStringOrNull("ntPkg")?.trim()?.takeIf { it.isNotEmpty() } else null,   // 老布局无 → null(不监听,零变化)
        shortcutId = if (type == WidgetType.APP) jo.optStringOrNull("scId")?.trim()?.takeIf { it.isNotEmpty() } else null,   // 老布局无 → null(应用本身,零变化)
        children = if (type == WidgetType.FOLDER)
            jo.optJSONArray("children")?.let { a ->
                buildList {
                    // Each child sits in its own runCatching, so a child that throws is skipped
                    // while its siblings remain. Nested folders recurse with no depth limit.
                    for (i in 0 until a.length()) runCatching { add(widgetFromJson(a.getJSONObject(i))) }   // 递归复用本解析,单条坏不连坐
                }
            }.orEmpty()
        else emptyList(),
    )
}

// 动作读取向后兼容(保用户旧配置):
//   新格式  events 对象(tap/doubleTap/longPress 各是一个动作对象)
//   旧格式  单个 action 对象 + trigger,读通它并按旧 trigger 迁到对应槽
//            (老版无 anim 字段 → 动作不带微动效)
// 无任一键 → 不带动作。
private fun readEvents(jo: JSONObject): WidgetEvents? {
    // When "events" is present, it alone decides the result and any legacy "action" key is
    // ignored.
    jo.optJSONObject("events")?.let { eo ->
        val tap = eo.optJSONObject("tap")?.toWidgetAction()
        val doubleTap = eo.optJSONObject("doubleTap")?.toWidgetAction()
        val longPress = eo.optJSONObject("longPress")?.toWidgetAction()
        // An "events" object with no slot keys still yields a non-null WidgetEvents whose three
        // actions are all null.
        return WidgetEvents(tap, doubleTap, longPress)
    }
    // This is the legacy path: with neither "events" nor "action" present, the widget has no
    // events at all.
    val ao = jo.optJSONObject("action") ?: return null
    val kind = ao.optString("kind", "")
    // Legacy actions whose kind is not one of these three are discarded entirely, not defaulted.
    if (kind !in listOf("OPEN_APP", "OPEN_URL", "LAUNCHER")) return null
    val act = WidgetAction(kind, ao.optStringOrNull("value"))
    // The trigger string defaults to "TAP" and is handed to withTrigger together with an action
    // built without anim.
    return WidgetEvents().withTrigger(ao.optString("trigger", "TAP"), act)
}

// org.json 取显式 null 的键会返回字符串 "null",不能用 optString 兜底。
private fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key)

// 非空版:缺/显式 null 的字符串键给 "" 而非 "null"(id 等必填串用)
private fun JSONObject.optStringOrBlank(key: String): String =
    if (!has(key) || isNull(key)) "" else optString(key)

// ---- CanvasLayout JSON (v2) ------------------------------------------

fun CanvasLayout.toJsonString(): String {
    // The serialization goes root first, then each widget, then its style, so the order of the
    // widgets list is what defines the stacking.
    val widgetsArr = JSONArray()
    // "z" is replaced by the list index, so widgets stored with z values 7 and 3 at indices 0 and
    // 1 are written as 0 and 1. parseLayout keeps the array order.
    widgets.forEachIndexed { i, w -> widgetsArr.put(w.toJson().put("z", i)) }   // z 随顺序序列化

    // 木岛:独立 docks 数组;每条带完整 style + 子按钮 items
    val docksArr = JSONArray()
    // Each dock item goes through WidgetData.toJson without the z rewrite, so items keep their own
    // z.
    for (dc in dockBars) {
        docksArr.put(JSONObject().apply {
            put("id", dc.id); put("horizontal", dc.horizontal)
            put("x", dc.xRatio); put("y", dc.yRatio)
            put("itemSize", dc.itemSize)
            // The length keys are absent when null. parseLayout uses a NaN fallback to tell that
            // absence apart from a real value.
            dc.widthPx?.let { put("width", it) }; dc.heightPx?.let { put("height", it) }   // 长度拖出(横向宽/竖向高)
            put("style", dc.style.toJsonObj())
            put("items", JSONArray().apply { for (it in dc.items) put(it.toJson()) })
        })
    }
    // toString(2) produces indented text. The root carries the layout's own version value.
    return JSONObject()
        .put("version", version)
        .put("widgets", widgetsArr)
        .put("docks", docksArr)
        .toString(2)   // 2 空格缩进
}

/**
 * The JSONObject constructor throws JSONException when the text is not a JSON object. That is the
 * only failure that escapes; entry-level errors are swallowed below.
 */
fun parseLayout(json: String): CanvasLayout {
    val root = JSONObject(json)
    // 单个挂件解析失败只丢这一个;与下方木岛解析的宽容同口径
    val widgets = buildList {
        // A missing "widgets" array gives an empty list. Each entry is parsed in its own
        // runCatching and appended in array order.
        root.optJSONArray("widgets")?.let { arr ->
            for (i in 0 until arr.length()) runCatching { add(widgetFromJson(arr.getJSONObject(i))) }   // 保序(即 z 升序);坏条目即跳,不连坐
        }
    }

    // 木岛:独立 docks 数组;宽容解析(单条坏了只丢这条);老版无 docks → 空。
    val docks = buildList {
        // A missing "docks" array gives no dock bars. Each dock entry is wrapped in its own
        // runCatching.
        root.optJSONArray("docks")?.let { arr ->
            for (i in 0 until arr.length()) runCatching {
                val dj = arr.getJSONObject(i)
                val jia = dj.optJSONArray("items")
                val dockItems = if (jia == null) emptyList() else buildList {
                    // Items are not wrapped individually here, so one item that fails
                    // widgetFromJson drops its whole dock entry.
                    for (j in 0 until jia.length()) add(widgetFromJson(jia.getJSONObject(j)))
                }
                val horizontal = dj.optBoolean("horizontal", true)
                // 新格式 x/y(左上比例);旧 anchor+mainPos → 换算左上
                val hasXY = dj.has("x") && dj.has("y")
                val xr0: Float; val yr0: Float
                // The "x"/"y" form is used only when both keys exist. Otherwise the position is
                // derived from "anchor" and "mainPos".
                if (hasXY) {
                    // Ratios may lie outside 0..1 and are clamped to ±8, so a stored 10 reads as
                    // 8.
                    xr0 = dj.optDouble("x", 0.05).toFloat().coerceIn(-8f, 8f)   // 左上比例,允许出屏,钳在 ±8
                    yr0 = dj.optDouble("y", 0.85).toFloat().coerceIn(-8f, 8f)
                } else {
                    val anchor = dj.optInt("anchor", 1)
                    val mainPos = dj.optDouble("mainPos", 0.5).toFloat()
                    when {
                        // For a horizontal dock with mainPos 0.5, x is 0.35, and y is 0.03 for
                        // anchor 0 or 0.82 for any other anchor. For a vertical dock with mainPos
                        // 0.1, y computes as -0.05 and is clamped to 0.03.
                        horizontal -> { xr0 = (mainPos - 0.15f).coerceIn(0.02f, 0.8f); yr0 = if (anchor == 0) 0.03f else 0.82f }
                        else -> { xr0 = if (anchor == 0) 0.02f else 0.88f; yr0 = (mainPos - 0.15f).coerceIn(0.03f, 0.8f) }
                    }
                }
                // The dock style is read without the folder fullRound default and falls back to
                // DOCK_BAR_DEFAULT_STYLE. itemSize is clamped to 28..96, so 20 reads as 28.
                add(DockBarData(
                    id = dj.optStringOrBlank("id").ifEmpty { java.util.UUID.randomUUID().toString() },
                    horizontal = horizontal,
                    xRatio = xr0, yRatio = yr0,
                    items = dockItems,
                    style = dj.optJSONObject("style")?.let { styleFromJson(it) } ?: DOCK_BAR_DEFAULT_STYLE,   // 老布局无 → 默认底
                    itemSize = dj.optDouble("itemSize", 48.0).toFloat().coerceIn(28f, 96f),                  // 老布局无 → 48
                    widthPx = dj.optDouble("width", Double.NaN).takeIf { !it.isNaN() }?.toFloat(),            // null=自然包裹
                    heightPx = dj.optDouble("height", Double.NaN).takeIf { !it.isNaN() }?.toFloat(),
                ))
            }
        }
    }

    // A root without "version" reads as version 1, and the widgets and docks are passed on as
    // parsed.
    return CanvasLayout(
        version = root.optInt("version", 1),
        widgets = widgets,
        dockBars = docks,
    )
}
