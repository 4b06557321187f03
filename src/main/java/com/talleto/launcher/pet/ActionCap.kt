package com.talleto.launcher.pet

/** 动作能力：动作名 + 语义标签 / 说明 / 适用场景 */
class ActionCap(val name: String, val label: String = "", val desc: String = "", val scenes: List<String> = emptyList())
