package com.talleto.launcher.canvas

/**
 * Default content type for [VoiceChatList] items: always null.
 */
internal class VoiceChatDefaultLambda : (ChatRow) -> Any? {
    /**
     * Every row gets the same null content type, so rows are never distinguished by type.
     */
    override fun invoke(p1: ChatRow): Any? = null
}
