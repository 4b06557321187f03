package com.talleto.launcher.pet

/** 股票播报：非聊天模式下交给 speakViaXiaozhi 播报，返回是否成功交出。 */
internal suspend fun LlmBrain.stockRoundOk(prompt: String): Boolean =
    !local.chatMode && (speakViaXiaozhi?.invoke(prompt) ?: false)
