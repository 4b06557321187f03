package com.talleto.launcher.widget

// Maps a grid index to the content type of the item at that position.
internal class RepoAppWidgetContentTypeItems<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Same index bounds as the key lookup; null is a valid type.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
