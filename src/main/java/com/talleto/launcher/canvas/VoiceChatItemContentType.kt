/*
 * Maps a list index to the content type of the row at that index.
 */
package com.talleto.launcher.canvas

internal class VoiceChatItemContentType(
    private val contentType: (ChatRow) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
