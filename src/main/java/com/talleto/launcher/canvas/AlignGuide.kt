package com.talleto.launcher.canvas

/** 对齐辅助线。vertical=true 竖线；false 横线；pos 为坐标。 */
data class AlignGuide(val vertical: Boolean, val pos: Float)
