package com.talleto.launcher.pet

/**
 * 一条指令：做什么动作、去哪儿、说什么。只有 action 必填（"" = 不换动作）。
 * [bubbleDuration] 秒：动作循环并保持气泡这么久（0 = 动作演一遍、气泡按字数）；
 * [gap] 做完后到下一条自主指令的间隔秒数（null = 默认）；[times] 动作循环遍数（0 = 按包）；
 * [mood] 1 = 开心收场；[chat] 对话里说出的台词；[say] AI 生成的台词。
 */
data class PetDirective(
    val action: String,
    val goal: PetGoal? = null,
    val bubble: String? = null,
    val bubbleDuration: Float = 0f,
    val priority: Int = 0,
    val gap: Float? = null,
    val times: Int = 0,
    val mood: Int = 0,
    val chat: String? = null,
    val say: String? = null,
)
