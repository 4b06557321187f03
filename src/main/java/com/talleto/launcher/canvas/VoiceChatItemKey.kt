/*
 * Maps a list index to the key of the row at that index.
 */
package com.talleto.launcher.canvas

internal class VoiceChatItemKey(
    private val key: (ChatRow) -> Any,
    private val items: List<ChatRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(this.items[index])
}
