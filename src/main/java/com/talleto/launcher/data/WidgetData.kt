package com.talleto.launcher.data

import java.util.UUID

/**
 * Every construction without an explicit id draws a fresh random UUID, while copy() keeps the
 * existing id. Equality compares id too, so two widgets alike in every other field are still
 * unequal. Children nest the same type, so a widget tree can go to any depth.
 */
data class WidgetData(
    val id: String = UUID.randomUUID().toString(),
    val type: WidgetType,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val z: Int = 0,
    val label: String? = null,
    val packageName: String? = null,
    val shapeKind: ShapeKind = ShapeKind.RECTANGLE,
    val imageFileName: String? = null,
    val style: WidgetStyle = WidgetStyle.defaultFor(WidgetType.TEXT),
    val events: WidgetEvents? = null,
    val children: List<WidgetData> = emptyList(),
    /** TIME 组件:true = "时:分:秒" 显示秒;false = "时:分" */
    val showSeconds: Boolean = false,
    /**
     * BATTERY 图标档位:"1"(最充盈) / "2" / "3" / "4" / "5"(空) / "bolt"(充电闪电),null = 默认图标。
     * 用户通过编辑面板选,持久化。
     */
    val batteryIcon: String? = null,
    /** BATTERY 文字样式:true = 忽略外框,文字嵌在白色图标里(黑色字);false = 外部纯文字。 */
    val batteryTextInside: Boolean = false,
    /**
     * 状态指示器(WIFI / PALM_MODE / THEME_TOGGLE)自选图标:
     *  - WIFI:null = 默认 ✕/✓;"signal" = 信号强度四级
     *  - THEME_TOGGLE:null = 默认 soft_shadow_day(暗色) / outline_star_night(亮色);否则为该规则名
     *  - 其他类型忽略
     */
    val statusIcon: String? = null,
    /**
     * PALM_MODE 点亮态的自定义颜色(ARGB);null = 跟随样式色。未开启态恒为样式色。
     */
    val statusOnColor: Long? = null,
    /**
     * 开关类组件是否随状态改变背景色(PALM_MODE ✡ / WIFI / 音量 M):
     *  true = 开启态用背景激活色(透明色 → wallpaperHighlight);false = 背景恒透明。默认 true。
     */
    val statusBgReactive: Boolean = true,
    /** VOLUME_CONTROL:"up"(音量+,默认)/ "mute"(静音键) */
    val toggleOp: String? = null,
    /**
     * 状态开关组件(VOLUME_CONTROL 静音键 / THEME_TOGGLE)的动态图标:
     * 图标源来自 drawable,用预制踱步系列帧作"动画帧"。
     *  - toggleOp == "mute"(静音键):toggleIconOff = 静音态帧,toggleIconOn =
     *    非静音态帧;未点亮踱步常驻,点亮静止,取消点亮恢复踱步
     *  - THEME_TOGGLE:toggleIconOff = 点亮态帧,toggleIconOn = 未点亮帧
     *  null = 走原静态流程。
     */
    val toggleIconOff: String? = null,
    val toggleIconOn: String? = null,
    /** LABEL 绑定:null=手输文本(用 label 字段);"todo_title" = 自动显示待办标题 */
    val labelBind: String? = null,
    /** NETWORK_TEXT 拉取地址(null = 默认地址) */
    val netUrl: String? = null,
    /** NETWORK_TEXT JSON 取值点分路径(null = 直接展示原始响应) */
    val netPath: String? = null,
    /** NETWORK_TEXT 刷新间隔(分钟,默认 5) */
    val netRefreshMin: Int = 5,
    /** NETWORK_IMAGE 拉取地址 */
    val imgUrl: String? = null,
    /** NETWORK_IMAGE 刷新间隔(分钟,默认 30) */
    val imgRefreshMin: Int = 30,
    /** SLIDESHOW 图集目录名(files/shows 下;null=用户未建图集,点添图走建集向导) */
    val slideshowDir: String? = null,
    /**
     * 隐藏态(默认 false = 显示)。
     * 默认隐藏组件走 defHidden 字段,与本字段相互独立。
     */
    val hidden: Boolean = false,
    /**
     * 默认隐藏:初始就隐藏的组件。与 hidden 是不同语义
     * (defHidden 由编辑面板勾选设,hidden 由运行时操作设)。默认 false。
     */
    val defHidden: Boolean = false,
    /**
     * 仅 defHidden=true 的组件用:是否走"点才显示"流程。默认 false。
     */
    val showOnState: Boolean = false,
    /**
     * 容器目录名:引用 files/folders/<packDir>/ 下的数据决定成员的排列顺序。
     * null = 尚未参加 pack。
     */
    val packDir: String? = null,
    /**
     * 子组件之间的空隙 dp 数。
     */
    val packGap: Float = 0f,
    /** 容器成员 id 列表。 */
    val packMembers: List<String> = emptyList(),
    /** 文件夹封面星盘锚点角度(0=上,顺时针 0~360) */
    val packAnchor: Float = 0f,
    /** 是否钉在屏幕上;位置由 pinXRatio / pinYRatio 按屏幕比例给出 */
    val pinned: Boolean = false,
    val pinXRatio: Float = 0.1f,
    val pinYRatio: Float = 0.1f,
    /**
     * 旧版遗留字段(父形状 id),保留以兼容旧存档回填。
     */
    val parentShapeId: String? = null,
    val contactPhone: String? = null,
    val contactUri: String? = null,
    val appWidgetId: Int = -1,
    val portalEnabled: Boolean = false,
    val portalX: Float = 0f,
    val portalY: Float = 0f,
    val portalScale: Float = 1f,
    val searchEngine: String = "baidu",
    val browserPkg: String? = null,
    val searchLinks: List<SearchShortcut> = emptyList(),
    val taskbarWindowMin: Int = 60,
    val taskbarAlign: String? = null,
    val notifyPkg: String? = null,
    val shortcutId: String? = null,
) {
    // Computed on each read rather than stored, so it follows x and width after copy() and stays
    // out of equals and the constructor. It uses the same units as x, e.g. x = 10, width = 40
    // gives 30.
    val centerX: Float get() = x + width / 2f
    // Same rule as centerX on the vertical axis, e.g. y = 100, height = 50 gives 125.
    val centerY: Float get() = y + height / 2f
    // Non-shape widgets still carry a shapeKind (RECTANGLE by default), so the type check is
    // needed to keep them from matching.
    val isStatusBarShape: Boolean get() = type == WidgetType.SHAPE && shapeKind == ShapeKind.STATUS_BAR
}
