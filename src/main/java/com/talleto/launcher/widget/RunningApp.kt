package com.talleto.launcher.widget

/** 一个当前运行(可回到最前台)的应用 */
data class RunningApp(
    val packageName: String,
    val label: String,
    val lastResumeAt: Long
)
