package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** 心情拖拽弧面的绘制状态（锚点 + 当前落点）。 */
data class MoodArcUi(
    val anchor: Offset,
    val selected: String?,
    val contacts: List<ArcContact> = emptyList(),   // 选中心情后第二段：联系人扇
    val selContact: String? = null,                 // 第二段当前高亮的联系人名
    val recipient: String? = null,                  // 二段选定的收件人
    val finger: Offset? = null,
    val guide: Boolean = false,                     // true=新手引导演示
)
