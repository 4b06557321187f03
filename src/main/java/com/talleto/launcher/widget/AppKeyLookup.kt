/*
 * Turns a grid index into its item's key via key(items[index]).
 */
package com.talleto.launcher.widget

private class AppKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
