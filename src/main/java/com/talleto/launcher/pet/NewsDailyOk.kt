package com.talleto.launcher.pet

/** 新闻播报：非聊天模式下交给 speakViaXiaozhi 播报，返回是否成功交出。 */
internal suspend fun LlmBrain.newsDailyOk(prompt: String): Boolean =
    !local.chatMode && (speakViaXiaozhi?.invoke(prompt) ?: false)
