package com.talleto.launcher.pet

/**
 * 传声房间里的一条消息：语音（[audio] 为 Opus 帧，[ms] 时长）或心情（[mood] 为心情标签）。
 * [to] 为空 = 发给房间里所有人；[mine] = 本机发出的。
 */
data class VoiceMsg(
    val id: Long,
    val from: String,
    val name: String,
    val to: String,
    val mood: String,
    val ms: Int,
    val at: Long,
    val mine: Boolean,
    val audio: String = "",
)
