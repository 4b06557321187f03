/*
 * Turns a per-item key function into a per-index one by reading items[i].
 */
package com.talleto.launcher.canvas

internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
