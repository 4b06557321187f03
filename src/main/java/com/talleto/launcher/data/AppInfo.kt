package com.talleto.launcher.data

/** 一个已安装应用的展示信息。pinyin/initial 在加载时一次性算好。 */
data class AppInfo(
    val packageName: String,
    val label: String,
    val pinyin: String,   // 标签的拼音
    val initial: String,  // 首字母分区用的大写首字母，或 "#"
)
