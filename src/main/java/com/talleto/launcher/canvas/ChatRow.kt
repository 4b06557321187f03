/*
 * Lets the chat list pick a renderer for each entry by matching Msg or Time.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.pet.VoiceMsg

/** 聊天流一行：消息气泡 / 时间分隔条 */
internal sealed class ChatRow {
    data class Msg(val m: VoiceMsg) : ChatRow()
    data class Time(val text: String) : ChatRow()
}
