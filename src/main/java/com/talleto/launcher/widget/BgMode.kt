package com.talleto.launcher.widget

/** 卡片背景模式。 */
object BgMode {
    /**
     * Plain string constants; each value equals its own name.
     */
    const val NONE = "NONE"          // 无背景
    const val COLOR = "COLOR"        // 单色背景
    const val GRADIENT = "GRADIENT"  // 渐变背景
    const val IMAGE = "IMAGE"        // 背景图片
}
