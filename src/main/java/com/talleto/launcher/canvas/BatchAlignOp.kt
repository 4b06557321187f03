/*
 * Defines sixteen batch shape operations, each carrying a Chinese display label: six alignments,
 * two equal-spacing spreads, four pack moves and four stacking-order changes. isPack and packDir
 * let callers single out the pack moves and read each one's direction.
 */
package com.talleto.launcher.canvas

/**
 * 批量形状操作。
 * 六对齐 + 两等距 + 四自动靠对齐 + 四叠层顺序。
 */
enum class BatchAlignOp(val label: String) {
    LEFT("左对齐"),
    RIGHT("右对齐"),
    TOP("顶对齐"),
    BOTTOM("底对齐"),
    CENTER_H("水平居中"),
    CENTER_V("垂直居中"),
    DIST_H("水平等距"),
    DIST_V("垂直等距"),
    PACK_LEFT("自动靠左对齐"),
    PACK_RIGHT("自动靠右对齐"),
    PACK_UP("自动靠上对齐"),
    PACK_DOWN("自动靠下对齐"),
    Z_TOP("置顶"),
    Z_BOTTOM("置底"),
    Z_UP("上移一层"),
    Z_DOWN("下移一层");

    /** 是否"自动靠"对齐 */
    val isPack: Boolean
        get() = this == PACK_LEFT || this == PACK_RIGHT || this == PACK_UP || this == PACK_DOWN

    /** 自动靠对齐对应的方向标识（LEFT/RIGHT/UP/DOWN），非自动靠返回 null */
    val packDir: String?
        get() = when (this) {
            // Each pack move maps to its name without the PACK_ prefix; every op where isPack is
            // false gets null.
            PACK_LEFT -> "LEFT"
            PACK_RIGHT -> "RIGHT"
            PACK_UP -> "UP"
            PACK_DOWN -> "DOWN"
            else -> null
        }
}
