/*
 * Turns a per-item content type function into a per-index one by reading items[i].
 */
package com.talleto.launcher.canvas

internal class ItemTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
