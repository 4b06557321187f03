package com.talleto.launcher.widget

// Maps a grid index to the key of the item at that position.
internal class RepoAppWidgetKeyItems<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
